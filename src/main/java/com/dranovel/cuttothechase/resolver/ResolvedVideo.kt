package com.dranovel.cuttothechase.resolver

/**
 * A video resolved from a shared URL: the direct media stream, the HTTP headers it requires,
 * and the title.
 */
data class ResolvedVideo(
    val streamUrl: String,
    val headers: Map<String, String>,
    val title: String?,
)

/*
 * Holds a newer published version's code, display name and download page.
 */
package com.dranovel.cuttothechase

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadPageUrl: String,
)

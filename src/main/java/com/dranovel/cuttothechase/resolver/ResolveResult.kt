package com.dranovel.cuttothechase.resolver

/**
 * The outcome of resolving a shared link to a playable video stream plus the HTTP headers it
 * must be fetched with, or a human-readable failure.
 */
sealed interface ResolveResult {
    data class Success(val video: ResolvedVideo) : ResolveResult
    /**
     * The message is user-facing text, already phrased for display.
     */
    data class Failure(val message: String) : ResolveResult
}

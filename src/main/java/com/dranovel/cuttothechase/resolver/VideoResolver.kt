package com.dranovel.cuttothechase.resolver

import android.content.Context

/**
 * Resolves a shared URL into a playable [ResolvedVideo].
 */
interface VideoResolver {
    /**
     * Expected resolution problems come back as Failure rather than thrown exceptions.
     */
    suspend fun resolve(context: Context, sharedUrl: String): ResolveResult
}

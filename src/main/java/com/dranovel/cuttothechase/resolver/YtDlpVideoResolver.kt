/*
 * Turns a shared link into a ResolvedVideo by asking yt-dlp for the link's metadata on the IO
 * dispatcher, then picking a stream URL and headers from the reply. Each call first runs
 * ensureInitialized, which sets up the library once per process behind a mutex and attempts an
 * update. The blocking lookup is bounded by a 45-second timeout. Each failure becomes a
 * ResolveResult.Failure with a user-facing message instead of being thrown.
 */
package com.dranovel.cuttothechase.resolver

import android.content.Context
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLException
import com.yausername.youtubedl_android.YoutubeDLRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

private const val RESOLVE_TIMEOUT_MS = 45_000L

/**
 * [VideoResolver] backed by yt-dlp (via youtubedl-android).
 */
object YtDlpVideoResolver : VideoResolver {
    private val initMutex = Mutex()

    /**
     * Set only after init succeeds, so a throwing init leaves it false and the next resolve
     * retries.
     */
    private var initialized = false

    override suspend fun resolve(context: Context, sharedUrl: String): ResolveResult =
        withContext(Dispatchers.IO) {
            try {
                ensureInitialized(context)
                val request = YoutubeDLRequest(sharedUrl).apply {
                    addOption("-f", "best")
                }

                // runInterruptible, not a bare withContext(Dispatchers.IO) { ... }: a bare
                // `withContext` does NOT interrupt its thread on cancellation, so wrapping a
                // blocking yt-dlp call in withTimeout alone would leave its thread running.
                val ytInfo = withTimeout(RESOLVE_TIMEOUT_MS) {
                    runInterruptible { YoutubeDL.getInstance().getInfo(request) }
                }

                // Tries the top-level URL first, then the first requested format that has one,
                // then the last listed format that has one. If none has a URL, the lambda returns
                // a Failure early.
                val streamUrl = ytInfo.url
                    ?: ytInfo.requestedFormats?.firstOrNull { it.url != null }?.url
                    ?: ytInfo.formats?.lastOrNull { it.url != null }?.url
                    ?: return@withContext ResolveResult.Failure(
                        "Couldn't find a playable video stream for this link.",
                    )

                // An empty top-level header map counts as missing, so the headers then come from
                // the requested format whose URL equals the chosen stream, or else are left empty.
                val headers = ytInfo.httpHeaders?.takeIf { it.isNotEmpty() }
                    ?: ytInfo.requestedFormats?.firstOrNull { it.url == streamUrl }?.httpHeaders
                    ?: emptyMap()

                ResolveResult.Success(
                    ResolvedVideo(streamUrl = streamUrl, headers = headers, title = ytInfo.title),
                )
            } catch (e: TimeoutCancellationException) {
                // This catch must stay ahead of the Exception one, because a timeout is itself an
                // Exception and would otherwise get the generic message.
                ResolveResult.Failure("Timed out waiting for a response - this link may be slow or unreachable.")
            } catch (e: YoutubeDLException) {
                ResolveResult.Failure("This platform's extractor may need updating (${e.message ?: "unknown error"}).")
            } catch (e: Exception) {
                ResolveResult.Failure("Couldn't resolve this link: ${e.message ?: "unknown error"}")
            }
        }

    suspend fun ensureInitialized(context: Context) {
        if (initialized) return
        initMutex.withLock {
            // Checked again under the lock because another caller may have finished init while
            // this one waited.
            if (initialized) return
            val appContext = context.applicationContext
            YoutubeDL.getInstance().init(appContext)
            try {
                YoutubeDL.getInstance().updateYoutubeDL(appContext)
            } catch (_: YoutubeDLException) {
                // An update failure here doesn't block init.
            }
            initialized = true
        }
    }
}

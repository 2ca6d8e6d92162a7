/*
 * Finds moments of sudden visual change in a video and returns a full-resolution frame for each
 * one. analyze runs on Dispatchers.Default and works in two passes. First, coarseScan decodes
 * every frame with MediaCodec, samples a 48x48 grid from each YUV plane and scores each
 * consecutive pair. Then selectCandidates turns those scores into at most five timestamps, and
 * fineExtract fetches a bitmap at each of them with MediaMetadataRetriever. Progress runs from 0
 * to 0.85 while decoding and from 0.85 to 1 while extracting, and any exception is returned as a
 * Failure carrying its message.
 */
package com.dranovel.cuttothechase.analysis

import android.content.Context
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.dranovel.cuttothechase.resolver.ResolvedVideo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.pow

object MediaCodecFrameAnalyzer : FrameAnalyzer {

    /**
     * Each plane is reduced to 48 x 48 = 2304 points whatever the video resolution, so the cost of
     * comparing frames does not grow with frame size.
     */
    private const val SAMPLE_GRID = 48
    /**
     * Only the five highest windowed scores are examined at each window size, so at most five
     * timestamps can be returned.
     */
    private const val TOP_SPIKES = 5
    /**
     * A spike within 500,000 µs (half a second) of one already kept is dropped.
     */
    private const val MIN_GAP_US = 500_000L
    /**
     * Window sizes 1 through 5 are tried in turn.
     */
    private const val MAX_WINDOW = 5
    /**
     * Dequeue calls wait up to 10 ms and then return a negative index, which the decode loop
     * treats as "retry".
     */
    private const val DEQUEUE_TIMEOUT_US = 10_000L
    // Coarse pass covers 0 -> 85% of the reported progress; fine extraction
    // covers 85% -> 100%.
    private const val COARSE_PASS_PROGRESS_CAP = 0.85f

    override suspend fun analyze(
        context: Context,
        video: ResolvedVideo,
        sensitivity: Float,
        onProgress: (Float) -> Unit,
    ): AnalysisOutcome = withContext(Dispatchers.Default) {
        try {
            val coarse = coarseScan(context, video, onProgress)

            // No decoded image is reported as a Failure, so an undecodable video is not mistaken
            // for one without any cuts.
            if (coarse.frameCount == 0) {
                return@withContext AnalysisOutcome.Failure(
                    "Couldn't decode any frames from this video."
                )
            }

            // Coarse progress is reported only when the duration is known, and the last timestamp
            // may fall short of it, so progress is pinned to 0.85 here.
            onProgress(COARSE_PASS_PROGRESS_CAP)

            val candidates = selectCandidates(coarse.differences, coarse.frameTimestampsUs, sensitivity)

            // No spike passed the threshold, so the second pass is skipped and an empty Success is
            // returned.
            if (candidates.isEmpty()) {
                onProgress(1f)
                return@withContext AnalysisOutcome.Success(
                    frames = emptyList(),
                    videoDurationUs = coarse.durationUs,
                )
            }

            val flagged = fineExtract(context, video, candidates, onProgress)
            onProgress(1f)
            AnalysisOutcome.Success(frames = flagged, videoDurationUs = coarse.durationUs)
        } catch (e: Exception) {
            AnalysisOutcome.Failure(
                "Couldn't analyze this video: ${e.message ?: "unknown error"}"
            )
        }
    }

    /**
     * differences has one entry fewer than frameTimestampsUs, because the first frame has no
     * predecessor. frameCount equals the number of timestamps.
     */
    internal class CoarseScanResult(
        val differences: List<DiffEntry>,
        val frameTimestampsUs: List<Long>,
        val frameCount: Int,
        val durationUs: Long,
    )

    /**
     * index and timeUs belong to the later frame of the compared pair, and diff lies in 0..1.
     */
    internal data class DiffEntry(val index: Int, val timeUs: Long, val diff: Double)

    // Pass 1: decode the video sequentially (MediaCodec -> Image), compare
    // consecutive sampled frames, and collect a difference score per transition.
    // Memory stays bounded because only the previous sampled frame is held,
    // never the entire video.
    internal fun coarseScan(
        context: Context,
        video: ResolvedVideo,
        onProgress: (Float) -> Unit,
    ): CoarseScanResult {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            // The headers are passed along with the parsed URI so that remote streams can be
            // opened.
            extractor.setDataSource(context, Uri.parse(video.streamUrl), video.headers)

            // Pick the first track whose MIME type is a video type.
            var videoTrackIndex: Int? = null
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
                if (mime?.startsWith("video/") == true) {
                    videoTrackIndex = i
                    break
                }
            }
            // This exception is caught in analyze and turned into a Failure.
            val trackIndex = videoTrackIndex ?: throw IllegalStateException("No video track found")

            val format = extractor.getTrackFormat(trackIndex)
            extractor.selectTrack(trackIndex)

            // When the duration is missing it stays 0, coarse progress callbacks are skipped and
            // the result reports a duration of 0.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else 0L

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val mediaCodec = MediaCodec.createDecoderByType(mime)
            try {
                // With no output surface, decoded frames stay in codec buffers, where
                // getOutputImage can read them.
                mediaCodec.configure(format, null, null, 0)
                mediaCodec.start()
            } catch (e: Exception) {
                // finally never sees this codec, so it is released here.
                mediaCodec.release()
                throw e
            }
            // The codec is assigned only after start succeeds, so the finally block only stops a
            // started codec.
            codec = mediaCodec

            val bufferInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            var prevSample: YuvSample? = null
            var frameIndex = 0
            val differences = mutableListOf<DiffEntry>()
            val timestamps = mutableListOf<Long>()

            // Each iteration feeds at most one input buffer and drains at most one output buffer.
            // The loop ends only when the end-of-stream flag comes out of the decoder.
            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = mediaCodec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = mediaCodec.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative size means the extractor has no more samples, so an empty
                        // buffer flagged end-of-stream is queued instead.
                        if (sampleSize < 0) {
                            mediaCodec.queueInputBuffer(
                                inputIndex, 0, 0, 0L,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            mediaCodec.queueInputBuffer(
                                inputIndex, 0, sampleSize,
                                extractor.sampleTime, 0,
                            )
                            extractor.advance()
                        }
                    }
                }

                val outputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US)
                when {
                    outputIndex < 0 -> {} // INFO_TRY_AGAIN_LATER / format change; retry next loop.
                    else -> {
                        // Zero-size buffers, such as an end-of-stream-only buffer, carry no image
                        // but are still released below.
                        if (bufferInfo.size > 0) {
                            val image = mediaCodec.getOutputImage(outputIndex)
                            if (image != null) {
                                val sample = sampleYuv(image, SAMPLE_GRID)
                                timestamps += bufferInfo.presentationTimeUs
                                // The first frame only sets the baseline for the next comparison.
                                if (prevSample != null) {
                                    val diff = diffScore(prevSample, sample)
                                    differences += DiffEntry(frameIndex, bufferInfo.presentationTimeUs, diff)
                                }
                                prevSample = sample
                                frameIndex++
                                image.close()

                                // For example, a frame at 6 s of a 10 s video gives 0.6 × 0.85 =
                                // 0.51.
                                if (durationUs > 0) {
                                    onProgress(
                                        (bufferInfo.presentationTimeUs.toFloat() / durationUs) *
                                            COARSE_PASS_PROGRESS_CAP
                                    )
                                }
                            }
                        }
                        // Every dequeued buffer is handed back without rendering. Otherwise the
                        // decoder would run out of output buffers.
                        mediaCodec.releaseOutputBuffer(outputIndex, false)
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputDone = true
                        }
                    }
                }
            }

            return CoarseScanResult(
                differences = differences,
                frameTimestampsUs = timestamps,
                frameCount = frameIndex,
                durationUs = durationUs,
            )
        } finally {
            codec?.stop()
            codec?.release()
            extractor.release()
        }
    }

    private data class YuvSample(val y: IntArray, val u: IntArray, val v: IntArray)

    /**
     * Nearest-neighbour sampling: with grid 48 and ph 1080, row sy=47 reads py = 47*1080/48 =
     * 1057. The absolute get leaves the buffer position unchanged, and masking with 0xFF turns the
     * signed byte into 0..255.
     */
    private fun samplePlane(grid: Int, plane: Image.Plane, pw: Int, ph: Int): IntArray {
        val buffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val out = IntArray(grid * grid)
        var o = 0
        for (sy in 0 until grid) {
            val py = sy * ph / grid
            val rowBase = py * rowStride
            for (sx in 0 until grid) {
                val px = sx * pw / grid
                val idx = rowBase + px * pixelStride
                out[o++] = buffer.get(idx).toInt() and 0xFF
            }
        }
        return out
    }

    /**
     * Planes 1 and 2 are sampled as half-width, half-height chroma, which matches 4:2:0 layouts.
     */
    private fun sampleYuv(image: Image, grid: Int): YuvSample {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        return YuvSample(
            y = samplePlane(grid, yPlane, image.width, image.height),
            u = samplePlane(grid, uPlane, image.width / 2, image.height / 2),
            v = samplePlane(grid, vPlane, image.width / 2, image.height / 2),
        )
    }

    /**
     * Mean absolute difference scaled to 0..1. For example, if every point differs by 51, the
     * result is 51/255 = 0.2.
     */
    private fun channelDiff(a: IntArray, b: IntArray): Double {
        var sum = 0.0
        for (i in a.indices) sum += abs(a[i] - b[i])
        return sum / (a.size * 255.0)
    }

    /**
     * Luma and both chroma planes count equally in the score.
     */
    private fun diffScore(a: YuvSample, b: YuvSample): Double {
        return (channelDiff(a.y, b.y) + channelDiff(a.u, b.u) + channelDiff(a.v, b.v)) / 3.0
    }

    // Multi-scale relative ranking with threshold 0.2 * 0.25^(sensitivity/50).
    // A candidate is any of the top 5 most-sudden sustained dips found at the
    // smallest window size that yields at least one.
    internal fun selectCandidates(
        differences: List<DiffEntry>,
        @Suppress("UNUSED_PARAMETER") frameTimestampsUs: List<Long>,
        sensitivity: Float,
    ): List<Long> {
        // With zero or one decoded frame there are no differences to rank.
        if (differences.isEmpty()) return emptyList()

        // Higher sensitivity lowers the bar: 0 gives 0.2, 50 gives 0.05, and 100 gives 0.0125.
        val threshold = 0.2 * 0.25.pow(sensitivity.toDouble() / 50.0)

        // The search returns at the first window size that yields any candidate, so larger windows
        // are used only when shorter ones find nothing.
        for (windowSize in 1..MAX_WINDOW) {
            // Each entry is averaged with the windowSize-1 entries after it and keeps its own
            // timestamp. Near the end the window is truncated, so the last entry always averages
            // only itself.
            val windowed = differences.mapIndexed { i, entry ->
                val avg = differences.subList(i, minOf(i + windowSize, differences.size))
                    .map { it.diff }
                    .average()
                DiffEntry(index = entry.index, timeUs = entry.timeUs, diff = avg)
            }

            val candidates = mutableListOf<DiffEntry>()
            for (cand in windowed.sortedByDescending { it.diff }.take(TOP_SPIKES)) {
                // Already in descending-diff order, so "keep if not within
                // MIN_GAP_US of anything already kept" == deduplicating
                // clusters to the highest-scoring spike in each one.
                if (cand.diff > threshold &&
                    candidates.none { abs(it.timeUs - cand.timeUs) <= MIN_GAP_US }
                ) {
                    candidates += cand
                }
            }

            if (candidates.isNotEmpty()) {
                // Candidates are returned in ascending time order, not by score.
                return candidates.map { it.timeUs }.sorted()
            }
        }

        // No window size produced a score above the threshold.
        return emptyList()
    }

    // Pass 2: re-open the stream with MediaMetadataRetriever and extract
    // full-resolution frames at only the candidate timestamps.
    internal fun fineExtract(
        context: Context,
        video: ResolvedVideo,
        candidateTimestamps: List<Long>,
        onProgress: (Float) -> Unit,
    ): List<FlaggedFrame> {
        // The retriever is released in finally even if setDataSource or frame extraction throws.
        val retriever = MediaMetadataRetriever()
        try {
            val uri = Uri.parse(video.streamUrl)
            // Local content and file URIs go through the Context overload, and all other URLs go
            // through the URL overload that takes headers.
            if (uri.scheme == "content" || uri.scheme == "file") {
                retriever.setDataSource(context, uri)
            } else {
                retriever.setDataSource(video.streamUrl, video.headers)
            }

            val flagged = mutableListOf<FlaggedFrame>()
            candidateTimestamps.forEachIndexed { i, ts ->
                val bitmap = retriever.getFrameAtTime(ts, MediaMetadataRetriever.OPTION_CLOSEST)
                if (bitmap != null) {
                    flagged += FlaggedFrame(timestampUs = ts, bitmap = bitmap)
                }
                // For example, after 2 of 4 candidates the value is 0.85 + 0.5 × 0.15 = 0.925.
                onProgress(COARSE_PASS_PROGRESS_CAP + (i + 1f) / candidateTimestamps.size * (1f - COARSE_PASS_PROGRESS_CAP))
            }
            return flagged
        } finally {
            retriever.release()
        }
    }
}

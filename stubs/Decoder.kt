// Stand-in for the device's video decoder. Under Robolectric MediaExtractor, MediaCodec and
// MediaMetadataRetriever decode nothing; these shadows, named in robolectric.properties, hand the
// decoding of the real file or stream to this machine's ffmpeg and ffprobe.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToLong
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/** ffmpeg's input arguments for a file, a content Uri (copied to a file) or a stream with its HTTP headers. */
private fun input(context: Context?, source: String, headers: Map<String, String>?): List<String> {
    val uri = Uri.parse(source)
    val path = when (uri.scheme) {
        "file" -> uri.path!!
        "content" -> File.createTempFile("shared", null).also { file ->
            context!!.contentResolver.openInputStream(uri)!!.use { from -> file.outputStream().use { from.copyTo(it) } }
        }.path
        else -> source
    }
    val headerLines = headers.orEmpty().entries.joinToString("") { "${it.key}: ${it.value}\r\n" }
    return (if (headerLines.isEmpty()) emptyList() else listOf("-headers", headerLines)) + listOf("-i", path)
}

private fun run(tool: String, args: List<String>): Process =
    ProcessBuilder(listOf(tool, "-v", "error") + args).redirectError(ProcessBuilder.Redirect.DISCARD).start()

/** ffprobe's answer on the first video stream: its size, and the entries asked for. */
private fun probe(input: List<String>, entries: String): Pair<JSONObject?, JSONObject> {
    val json = JSONObject(run("ffprobe", listOf("-select_streams", "v:0", "-show_entries", entries, "-of", "json") + input)
        .inputStream.reader().readText())
    return json.optJSONArray("streams")?.optJSONObject(0) to json
}

@Implements(MediaExtractor::class)
class ShadowMediaExtractor {
    private var format: MediaFormat? = null
    private var timesUs = LongArray(0)
    private var decoder: Process? = null
    private var frameSize = 0
    private var frame: ByteArray? = null
    private var index = 0

    /** Probes the video track, then decodes it to raw yuv420p frames, handed out as its samples. */
    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val input = input(context, uri.toString(), headers)
        val (stream, json) = probe(input, "stream=width,height:format=duration:frame=best_effort_timestamp_time")
        stream ?: return
        val width = stream.getInt("width")
        val height = stream.getInt("height")
        val frames = json.getJSONArray("frames")
        timesUs = LongArray(frames.length()) { (frames.getJSONObject(it).getDouble("best_effort_timestamp_time") * 1e6).roundToLong() }
        // The track reports raw video as its MIME type, which the raw decoder registered below
        // handles. A device's extractor reports the file's codec instead, such as video/avc.
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_RAW, width, height).apply {
            setLong(MediaFormat.KEY_DURATION, (json.getJSONObject("format").getDouble("duration") * 1e6).roundToLong())
        }
        frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)
        // The "decoder" of raw frames copies each sample to its output buffer.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_RAW, ShadowMediaCodec.CodecConfig(frameSize, frameSize) { sample, output -> output.put(sample) })
        decoder = run("ffmpeg", input + listOf("-f", "rawvideo", "-pix_fmt", "yuv420p", "-fps_mode", "passthrough", "-"))
    }

    @Implementation
    protected fun getTrackCount(): Int = if (format == null) 0 else 1

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat = format!!

    /**
     * Does nothing, unlike MediaExtractor, which reads samples only from selected tracks; here the
     * one track is always read.
     */
    @Implementation
    protected fun selectTrack(index: Int) {}

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (frame == null) frame = decoder!!.inputStream.readNBytes(frameSize).takeIf { it.size == frameSize }
        val sample = frame ?: return -1
        buffer.position(offset)
        buffer.put(sample)
        return sample.size
    }

    @Implementation
    protected fun getSampleTime(): Long = timesUs.getOrElse(index) { -1 }

    @Implementation
    protected fun advance(): Boolean {
        frame = null
        return ++index < timesUs.size
    }

    @Implementation
    protected fun release() {
        decoder?.destroy()
    }
}

/** Robolectric's MediaCodec, whose output buffers also read as the yuv420p Images that a device's decoder gives. */
@Implements(MediaCodec::class)
class ShadowDecoder : ShadowMediaCodec() {
    @RealObject
    private lateinit var codec: MediaCodec

    @Implementation
    protected fun getOutputImage(index: Int): Image {
        val format = codec.outputFormat
        return RawImage(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT), codec.getOutputBuffer(index)!!)
    }
}

private class RawImage(private val width: Int, private val height: Int, data: ByteBuffer) : Image() {
    private val planes: Array<Plane> = run {
        val chromaWidth = (width + 1) / 2
        val chromaSize = chromaWidth * ((height + 1) / 2)
        arrayOf(plane(data, 0, width * height, width), plane(data, width * height, chromaSize, chromaWidth), plane(data, width * height + chromaSize, chromaSize, chromaWidth))
    }

    private fun plane(data: ByteBuffer, offset: Int, size: Int, rowStride: Int) = object : Plane() {
        private val bytes = data.duplicate().position(offset).limit(offset + size).slice()
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = bytes
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = width
    override fun getHeight() = height
    /**
     * Every image reports timestamp 0, unlike a decoder's Image, which carries its frame's
     * presentation time.
     */
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

@Implements(MediaMetadataRetriever::class)
class ShadowMediaMetadataRetriever {
    private var input = emptyList<String>()
    private var stream: JSONObject? = null

    private fun open(source: List<String>) {
        input = source
        stream = probe(source, "stream=width,height").first
    }

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) = open(input(context, uri.toString(), null))

    @Implementation
    protected fun setDataSource(uri: String, headers: Map<String, String>) = open(input(null, uri, headers))

    /** The first frame at or after the time, as ffmpeg seeks with -ss. */
    @Implementation
    protected fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        // The option argument is ignored, unlike MediaMetadataRetriever, which uses it to choose
        // between a sync frame and the closest frame.
        val stream = stream ?: return null
        val width = stream.getInt("width")
        val height = stream.getInt("height")
        val argb = run("ffmpeg", listOf("-ss", "${timeUs}us") + input + listOf("-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "argb", "-"))
            .inputStream.readBytes()
        if (argb.size != width * height * 4) return null
        val pixels = IntArray(width * height).also { ByteBuffer.wrap(argb).asIntBuffer().get(it) }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    @Implementation
    protected fun release() {}
}

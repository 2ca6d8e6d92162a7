/*
 * Runs MainActivity under Robolectric and checks what its Compose screen shows for each kind of
 * input. The cases are no share, a linked video served over local HTTP, a shared file, a bad link
 * or file, a second share, a moved slider, an opened and saved frame, and an update offer. Test
 * videos are built by ffmpeg from solid-colour clips, so their cuts fall at known times, and
 * Screen from the stubs reads texts and taps elements through the semantics tree. Each screen test
 * launches the activity, waits with Screen.settle until the screen stops changing, and then
 * compares texts. updateCheckRules and candidateRules call checkForUpdate and selectCandidates
 * directly.
 */
package com.dranovel.cuttothechase

import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.MediaStore
import com.dranovel.cuttothechase.analysis.MediaCodecFrameAnalyzer
import com.dranovel.cuttothechase.analysis.MediaCodecFrameAnalyzer.DiffEntry
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowContentResolver
import stubs.FileServer
import stubs.Screen
import stubs.shareIntent

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own temporary folder for
     * videos, served files and latest.json.
     */
    private val folder = Files.createTempDirectory("cut").toFile()

    /** A video made of 2 s clips of the given colours, joined. */
    private fun video(vararg colours: String): File {
        // The name joins the colours, so video("red", "green", "blue") writes red-green-blue.mp4,
        // and the link test expects red-green-blue as the title.
        val file = File(folder, colours.joinToString("-") + ".mp4")
        // Each colour becomes a 160x120 lavfi clip of 2 s at 25 fps. Joining n of them gives a
        // video of 2n seconds with a hard change at every multiple of 2 s, so three colours give 6
        // s with cuts at 2 s and 4 s.
        val inputs = colours.flatMap { listOf("-f", "lavfi", "-i", "color=$it:s=160x120:d=2:r=25") }
        val args = listOf("ffmpeg", "-v", "error", "-y") + inputs +
            listOf("-filter_complex", "concat=n=${colours.size}:v=1", "-pix_fmt", "yuv420p", "-movflags", "+faststart", file.path)
        // ffmpeg must be on the PATH, and a non-zero exit fails the test here, before any app code
        // runs.
        assertEquals(0, ProcessBuilder(args).inheritIO().start().waitFor())
        return file
    }

    // Lets what the last screen left on the main looper run, so that Compose's dispatcher goes on.
    @After
    fun finish() = Screen.idle(1000)

    /**
     * setup() takes the activity through create, start and resume, and settle then waits until
     * resolving and analysing are over.
     */
    private fun launch(share: String?): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, shareIntent(share)).setup().also { Screen.settle(it.get()) }

    private fun texts(controller: ActivityController<MainActivity>) = Screen.texts(controller.get())

    /**
     * matches requires the whole text to have the m:ss.t form. Row times such as 0:02.0 are kept,
     * while the heading "Sudden cuts in 0:06.0 of video:" is not.
     */
    private fun times(controller: ActivityController<MainActivity>) = texts(controller).filter { it.matches(Regex("\\d+:\\d\\d\\.\\d")) }

    @Test
    fun idleScreenShowsHowToShareAndTheVersion() {
        val activity = launch(null).get()
        // The version text assumes the build's versionName is 1.0. The pixel at (5, 400) samples
        // the light theme's background colour.
        assertEquals(listOf("Cut to the Chase", "Share a video, or a link to one, to Cut to the Chase to find its sudden cuts.", "Version 1.0"), Screen.texts(activity))
        assertEquals(0xFFFAFAF9.toInt(), Screen.picture(activity).getPixel(5, 400))
    }

    @Test
    @Config(qualifiers = "+night")
    fun idleScreenFollowsTheDarkTheme() {
        // The night qualifier switches to the dark scheme, whose background is checked at the same
        // pixel.
        assertEquals(0xFF0A0A0A.toInt(), Screen.picture(launch(null).get()).getPixel(5, 400))
    }

    @Test
    fun sharedLinkIsResolvedAndItsCutsListedUnderItsTitle() {
        val file = video("red", "green", "blue")
        // Port 0 takes a free port and false serves plain HTTP, so the link is an ordinary http
        // URL for a file in folder.
        val server = FileServer.start(0, false) { folder }
        try {
            val controller = launch("http://127.0.0.1:${server.address.port}/${file.name}")
            assertTrue(texts(controller).contains("red-green-blue"))
            assertEquals(listOf("0:02.0", "0:04.0"), times(controller))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sharedVideoFileHasItsCutsListed() {
        val controller = launch(video("red", "green", "blue").path)
        assertTrue(texts(controller).contains("Sudden cuts in 0:06.0 of video:"))
        assertEquals(listOf("0:02.0", "0:04.0"), times(controller))
    }

    @Test
    fun newShareStartsOverAndAVideoWithoutCutsSaysSo() {
        val controller = launch(video("red", "green").path)
        assertEquals(listOf("0:02.0"), times(controller))
        // newIntent delivers a second share to the same activity. Red followed by red has no
        // change, so the earlier 0:02.0 must disappear.
        controller.newIntent(shareIntent(video("red", "red").path))
        Screen.settle(controller.get())
        assertTrue(texts(controller).contains("No sudden cut found in this video."))
        assertEquals(emptyList<String>(), times(controller))
    }

    @Test
    fun failuresShowTheirMessages() {
        // Text that is not a link fails in the resolver.
        assertTrue(texts(launch("not a link")).any { it.startsWith("This platform's extractor may need updating (") })
        val notAVideo = File(folder, "notes.mp4").apply { writeText("not a video") }
        // A text file named .mp4 passes as a file and then fails in the analyser. Under the
        // extractor shadow, ffprobe finds no video stream in it, so no track is offered.
        assertTrue(texts(launch(notAVideo.path)).contains("Couldn't analyze this video: No video track found"))
    }

    @Test
    fun higherSensitivityFlagsAGentlerChange() {
        // The two close greys make a gentle change that the default sensitivity of 50 lets pass.
        val controller = launch(video("0x808080", "0x909090").path)
        assertTrue(texts(controller).contains("No sudden cut found in this video."))
        // The rerun of the analysis that the test waits for starts only when the drag ends, so
        // this relies on the slide ending it.
        Screen.slide(controller.get(), 100f)
        Screen.settle(controller.get())
        assertTrue(texts(controller).contains("Sensitivity 100"))
        assertEquals(listOf("0:02.0"), times(controller))
    }

    @Test
    fun tappedFrameOpensFullScreenAndCloses() {
        val controller = launch(video("red", "green").path)
        Screen.click(controller.get(), "0:02.0")
        // Close and Save to gallery are icon labels, which texts includes alongside the plain
        // texts.
        assertTrue(texts(controller).containsAll(listOf("Close", "Save to gallery", "Save")))
        Screen.click(controller.get(), "Close")
        Screen.settle(controller.get())
        assertTrue(texts(controller).none { it == "Close" })
        // Closing the viewer leaves the list as it was.
        assertEquals(listOf("0:02.0"), times(controller))
    }

    @Test
    fun openFrameIsSavedToTheGallery() {
        val controller = launch(video("red", "green").path)
        val activity = controller.get()
        Screen.click(activity, "0:02.0")
        // With no gallery the save fails and says so; once there is one, a retry saves.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null)
        Screen.click(activity, "Save")
        // runUntil keeps the main looper going while the IO work runs, until the expected text
        // appears.
        Screen.runUntil(activity) { "Save failed, retry" in Screen.texts(activity) }
        // FakeMediaProvider now answers for MediaStore, so the retry can insert a row and write
        // the PNG.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        Screen.click(activity, "Save failed, retry")
        Screen.runUntil(activity) { "Saved" in Screen.texts(activity) }
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.RELATIVE_PATH)
        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // The saved row sits under Pictures, and its PNG decodes at the video's 160x120 frame
            // size.
            assertTrue(it.getString(1).startsWith("Pictures"))
            val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(it.getString(0)).build()
            val saved = activity.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
            assertEquals(160 to 120, saved.width to saved.height)
        }
    }

    @Test
    fun newerVersionIsOfferedWithItsDownloadPage() {
        // The update server stub serves the folder named by the updates property, so latest.json
        // written here is what checkForUpdate reads. The property is cleared afterwards so other
        // tests are unaffected.
        System.setProperty("updates", folder.path)
        try {
            File(folder, "latest.json").writeText("""{"versionCode": 2, "versionName": "2.0", "url": "https://updates.example/2.0"}""")
            val activity = launch(null).get()
            assertTrue("Version 2.0 is available" in Screen.texts(activity))
            Screen.click(activity, "Download")
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to "https://updates.example/2.0", started.action to started.dataString)
            // A versionCode equal to the current one, 1, offers nothing.
            File(folder, "latest.json").writeText("""{"versionCode": 1, "versionName": "1.0"}""")
            assertTrue(Screen.texts(launch(null).get()).none { it.endsWith("is available") })
        } finally {
            System.clearProperty("updates")
        }
    }

    @Test
    fun updateCheckRules() {
        System.setProperty("updates", folder.path)
        try {
            // Without a versionCode there is no offer.
            File(folder, "latest.json").writeText("""{"versionName": "2.0"}""")
            assertNull(runBlocking { checkForUpdate(1) })
            File(folder, "latest.json").writeText("""{"versionCode": 3}""")
            assertEquals(UpdateInfo(3, "", "https://updates.example/"), runBlocking { checkForUpdate(1) })
        } finally {
            System.clearProperty("updates")
        }
    }

    @Test
    fun onlySharedLinksAndVideosAreTakenAsInput() {
        val idle = "Share a video, or a link to one, to Cut to the Chase to find its sudden cuts."
        // Each intent lacks something: a video type, the SEND action, or a text or stream extra.
        // Every one must leave the idle screen in place.
        for (intent in listOf(
            Intent(Intent.ACTION_SEND).setType("image/png"),
            Intent(Intent.ACTION_VIEW).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/v"),
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            Intent(Intent.ACTION_SEND).setType("video/mp4"),
        )) {
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            Screen.settle(activity)
            assertTrue(idle in Screen.texts(activity))
        }
    }

    @Test
    fun candidateRules() {
        // spikes numbers each (time, diff) pair by its position.
        fun spikes(vararg diffs: Pair<Long, Double>) = diffs.mapIndexed { i, (timeUs, diff) -> DiffEntry(i, timeUs, diff) }
        val oneGentle = spikes(0L to 0.0, 1_000_000L to 0.06, 2_000_000L to 0.0)
        // The bar falls from 0.2 at sensitivity 0 through 0.05 at 50.
        assertEquals(emptyList<Long>(), MediaCodecFrameAnalyzer.selectCandidates(oneGentle, emptyList(), 0f))
        // 0.06 is above the bar of 0.05 at sensitivity 50 but below the bar of 0.2 at sensitivity
        // 0.
        assertEquals(listOf(1_000_000L), MediaCodecFrameAnalyzer.selectCandidates(oneGentle, emptyList(), 50f))
        // Spikes within 0.5 s keep only the highest; at most five are kept, in ascending time.
        val close = spikes(1_000_000L to 0.5, 1_400_000L to 0.9, 2_000_000L to 0.4)
        // 1.0 s and 1.4 s are 0.4 s apart, so only 1.4 s (diff 0.9) stays. 2.0 s is 0.6 s from 1.4
        // s, so it stays too.
        assertEquals(listOf(1_400_000L, 2_000_000L), MediaCodecFrameAnalyzer.selectCandidates(close, emptyList(), 50f))
        // Entry i sits at (6 − i) s with diff 0.3 + 0.1·i, so later entries have earlier times and
        // higher diffs. The five highest, i = 2 to 6, lie at 4 s down to 0 s and come back sorted
        // from 0 to 4 s.
        val many = spikes(*Array(7) { (6 - it) * 1_000_000L to 0.3 + it * 0.1 })
        assertEquals(listOf(0L, 1_000_000L, 2_000_000L, 3_000_000L, 4_000_000L), MediaCodecFrameAnalyzer.selectCandidates(many, emptyList(), 50f))
    }
}

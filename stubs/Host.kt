// The host that runs the app on this machine in place of a device: Robolectric, set up by
// HostApplication (named in robolectric.properties) with what a device gives the app, and the start,
// which launches MainActivity, lets it run and prints what its screen shows.
package stubs

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dranovel.cuttothechase.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the device gives the app: youtubedl-android's python (stubs/python) and the update server. */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        applicationInfo.nativeLibraryDir = File("stubs/python").absolutePath
        FileServer.startUpdateServer()
    }
}

/** The share that the start's argument makes: none, a video file (as a file Uri), or a link. */
fun shareIntent(share: String?): Intent = when {
    share.isNullOrEmpty() -> Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    File(share).isFile -> Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(share).absoluteFile))
    else -> Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
}

/** Reads and works the Compose screen of an activity through its semantics, as a user would. */
object Screen {
    private fun root(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.labels() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun nodes(activity: Activity) = root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode.all()

    /** The texts and icon labels on the screen, top to bottom. */
    fun texts(activity: Activity) = nodes(activity).flatMap { it.labels() }

    /** Taps the innermost clickable element that shows [label], and lets the screen redraw. */
    fun click(activity: Activity, label: String) {
        nodes(activity).last { SemanticsActions.OnClick in it.config && label in it.all().flatMap { node -> node.labels() } }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Moves the slider to [value] and lets go of it. */
    fun slide(activity: Activity, value: Float) {
        nodes(activity).first { SemanticsActions.SetProgress in it.config }.config[SemanticsActions.SetProgress].action!!(value)
        idle()
    }

    /** Runs the main looper for [ms] of its clock. */
    fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper, while the app's background work goes on, until [done] or the time limit. */
    fun runUntil(activity: Activity, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; the screen shows ${texts(activity)}" }
            Thread.sleep(20)
            idle(20)
        }
    }

    /** Runs until no progress indicator shows and the texts have not changed for two seconds. */
    fun settle(activity: Activity, timeoutMs: Long = 120_000) {
        var shown = emptyList<String>()
        var since = System.currentTimeMillis()
        runUntil(activity, timeoutMs) {
            val busy = nodes(activity).any { SemanticsProperties.ProgressBarRangeInfo in it.config && SemanticsActions.SetProgress !in it.config }
            val now = texts(activity)
            if (busy || now != shown) {
                shown = now
                since = System.currentTimeMillis()
            }
            System.currentTimeMillis() - since > 2000
        }
    }

    fun picture(activity: Activity): Bitmap {
        val view = activity.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }
}

/**
 * The start (not a test): mvn -q test -Dtest=Start [-Dshare=<link or video file>] [-Dupdates=<folder>].
 * Launches MainActivity with that share, lets it run until its screen settles, prints the texts on
 * the screen and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, shareIntent(System.getProperty("share"))).setup().get()
        Screen.settle(activity)
        Screen.texts(activity).forEach(::println)
        val png = File("target/screen.png")
        png.outputStream().use { Screen.picture(activity).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen picture: ${png.absolutePath}")
    }
}

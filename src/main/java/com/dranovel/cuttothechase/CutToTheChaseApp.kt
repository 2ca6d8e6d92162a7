/*
 * Drives the app's single Compose screen through three chains of state. A shared input is resolved
 * to a video, the video is analysed at the chosen sensitivity into flagged frames, and a tapped
 * frame opens a full-screen viewer that can save it to the gallery. Each chain runs in a
 * LaunchedEffect keyed on the state before it, so a change upstream cancels and restarts the work
 * downstream and clears its old result. The screen picks its idle, error, resolving, analysing or
 * result view from which of these states are set, and formatTime renders every time it shows.
 */
package com.dranovel.cuttothechase

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dranovel.cuttothechase.analysis.AnalysisOutcome
import com.dranovel.cuttothechase.analysis.FlaggedFrame
import com.dranovel.cuttothechase.analysis.MediaCodecFrameAnalyzer
import com.dranovel.cuttothechase.resolver.ResolveResult
import com.dranovel.cuttothechase.resolver.ResolvedVideo
import com.dranovel.cuttothechase.resolver.YtDlpVideoResolver
import com.dranovel.cuttothechase.ui.ComposableSingletons
import com.dranovel.cuttothechase.ui.SaveState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/** The app's one screen: the shared input's flagged frames, the frame viewer and the update offer. */
@Composable
fun CutToTheChaseApp(sharedInput: SharedInput?, currentVersionCode: Int, currentVersionName: String) {
    val context = LocalContext.current
    // Stays null until checkForUpdate returns an offer, and while it is null no update card is
    // drawn.
    var update by remember { mutableStateOf<UpdateInfo?>(null) }
    var video by remember { mutableStateOf<ResolvedVideo?>(null) }
    var failure by remember { mutableStateOf<String?>(null) }
    var outcome by remember { mutableStateOf<AnalysisOutcome?>(null) }
    var progress by remember { mutableFloatStateOf(0f) }
    // sensitivity follows the slider while it moves, and analysedSensitivity takes its value only
    // when the drag ends. Only analysedSensitivity keys the analysis, so a drag from 50 to 80
    // starts one analysis at 80 rather than one for each step.
    var sensitivity by remember { mutableFloatStateOf(50f) }
    var analysedSensitivity by remember { mutableFloatStateOf(50f) }
    // Non-null while the full-screen viewer is open.
    var openFrame by remember { mutableStateOf<FlaggedFrame?>(null) }

    // Keyed on Unit, so the update check runs once while this screen stays in composition, not
    // again on each new share.
    LaunchedEffect(Unit) { update = checkForUpdate(currentVersionCode) }
    // A new share drops the old video and its result.
    LaunchedEffect(sharedInput) {
        // Clearing video first also restarts the analysis effect below, which resets outcome and
        // progress. The screen then shows its resolving view until the new video is set.
        video = null
        failure = null
        openFrame = null
        // A file needs no resolving. A link goes through YtDlpVideoResolver, and when that fails,
        // video stays null and failure is set.
        video = when (sharedInput) {
            null -> null
            is SharedInput.LocalFile -> ResolvedVideo(sharedInput.uri.toString(), emptyMap(), null)
            is SharedInput.Link -> when (val result = YtDlpVideoResolver.resolve(context, sharedInput.url)) {
                is ResolveResult.Success -> result.video
                is ResolveResult.Failure -> { failure = result.message; null }
            }
        }
    }
    // Restarts when the video changes or the slider is released. The running analysis is
    // cancelled, outcome goes back to null (the analysing view) and progress goes back to 0. With
    // no video the effect stops there.
    LaunchedEffect(video, analysedSensitivity) {
        outcome = null
        progress = 0f
        val current = video ?: return@LaunchedEffect
        // The callback writes progress as the analyser reports it, and the screen reads it as a
        // fraction, so 0.37 shows as 37%.
        outcome = MediaCodecFrameAnalyzer.analyze(context, current, analysedSensitivity) { progress = it }
    }

    // The Surface gives its texts onBackground, the colour that goes with the background.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            update?.let { info ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // An empty versionName falls back to the code, so an update with
                        // versionCode 3 and no name shows "Version 3 is available".
                        Text("Version ${info.versionName.ifEmpty { info.versionCode.toString() }} is available", Modifier.weight(1f))
                        TextButton(onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.downloadPageUrl)))
                        }) { Text("Download") }
                    }
                }
            }
            Text(stringResource(R.string.app_name), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.headlineMedium)
            // Copied to local vals so the when below can smart-cast them, because delegated state
            // properties cannot be smart-cast.
            val shown = video
            val result = outcome
            // The order matters. A failed resolve also leaves video null, so failure must be
            // tested before the resolving branch, and a missing share wins over both.
            when {
                sharedInput == null -> {
                    Text("Share a video, or a link to one, to Cut to the Chase to find its sudden cuts.")
                    Text("Version $currentVersionName")
                }
                // failure is a delegated var, hence the !!. This branch is reached only when
                // failure is non-null.
                failure != null -> Text(failure!!, color = MaterialTheme.colorScheme.error)
                shown == null -> {
                    Text("Resolving the link…")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                else -> {
                    shown.title?.let { Text(it, style = MaterialTheme.typography.titleLarge) }
                    Text("Sensitivity ${sensitivity.roundToInt()}")
                    Slider(
                        value = sensitivity,
                        onValueChange = { sensitivity = it },
                        valueRange = 0f..100f,
                        onValueChangeFinished = { analysedSensitivity = sensitivity },
                    )
                    // A null outcome means the analysis is still running or has just been
                    // restarted.
                    when (result) {
                        null -> {
                            Text("Analysing… ${(progress * 100).roundToInt()}%")
                            // Passed as a lambda, progress is read by the indicator itself when it
                            // draws.
                            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
                        }
                        is AnalysisOutcome.Failure -> Text(result.message, color = MaterialTheme.colorScheme.error)
                        is AnalysisOutcome.Success -> {
                            // The heading's time is the whole video's length, so a 6 s video reads
                            // 0:06.0.
                            Text(if (result.frames.isEmpty()) "No sudden cut found in this video." else "Sudden cuts in ${formatTime(result.videoDurationUs)} of video:")
                            // Each row shows a thumbnail and a time, and tapping it sets
                            // openFrame.
                            result.frames.forEach { frame ->
                                Row(Modifier.clickable { openFrame = frame }, verticalAlignment = Alignment.CenterVertically) {
                                    Image(frame.bitmap.asImageBitmap(), null, Modifier.width(160.dp))
                                    Text(formatTime(frame.timestampUs), Modifier.padding(12.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn after the Surface, so it covers the whole screen. Closing it clears openFrame, which
    // removes it.
    openFrame?.let { FrameViewer(it) { openFrame = null } }
}

/**
 * Shows one flagged frame full screen on black, with its time, a close button and a save control
 * whose look follows saveState.
 */
@Composable
private fun FrameViewer(frame: FlaggedFrame, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the frame, so opening another frame starts again at IDLE instead of showing the
    // previous frame's saved state.
    var saveState by remember(frame) { mutableStateOf(SaveState.IDLE) }
    Box(Modifier.fillMaxSize().background(Color.Black).safeDrawingPadding()) {
        Image(frame.bitmap.asImageBitmap(), null, Modifier.fillMaxSize())
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = ComposableSingletons.closeIcon)
            Text(formatTime(frame.timestampUs), Modifier.weight(1f), color = Color.White)
            // IDLE and FAILED both show the button. While SAVING, a spinner replaces the button,
            // so a second tap cannot start a second save.
            when (saveState) {
                SaveState.SAVING -> CircularProgressIndicator(Modifier.size(24.dp), color = Color.White)
                SaveState.SAVED -> ComposableSingletons.savedIcon()
                else -> TextButton(onClick = {
                    saveState = SaveState.SAVING
                    scope.launch { saveState = if (saveToGallery(context, frame.bitmap)) SaveState.SAVED else SaveState.FAILED }
                }) {
                    ComposableSingletons.saveToGalleryIcon()
                    // After a failure the same button reads "Save failed, retry", and tapping it
                    // runs the save again.
                    Text(if (saveState == SaveState.FAILED) "Save failed, retry" else "Save", Modifier.padding(start = 8.dp), color = Color.White)
                }
            }
        }
    }
}

/** Writes the frame as a PNG into the gallery's Pictures/ folder. */
private suspend fun saveToGallery(context: Context, bitmap: Bitmap): Boolean = withContext(Dispatchers.IO) {
    // Any exception turns into false, including a null insert or a null stream hitting the !!.
    // Otherwise the result is whatever compress returns.
    runCatching {
        val values = ContentValues().apply {
            // The name carries the current time in milliseconds, so saves made in different
            // milliseconds get different names.
            put(MediaStore.Images.Media.DISPLAY_NAME, "cut-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        }
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        context.contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }.getOrDefault(false)
}

/** A time in microseconds as minutes, seconds and tenths, e.g. 1:02.5. */
private fun formatTime(us: Long): String {
    // Integer division truncates to whole tenths. For example, 62,540,000 µs gives 625 tenths: 625
    // / 600 = 1 minute, 625 / 10 % 60 = 2 s and 625 % 10 = 5, so the result is "1:02.5". Minutes
    // are never folded into hours, so one hour reads 60:00.0.
    val tenths = us / 100_000
    return "%d:%02d.%d".format(tenths / 600, tenths / 10 % 60, tenths % 10)
}

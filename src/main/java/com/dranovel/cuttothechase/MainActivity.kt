/*
 * Turns a share intent into a SharedInput and passes it, with the installed version code and name,
 * to the Compose app root. The input is held in Compose state, so a share that arrives while the
 * activity is running (onNewIntent) replaces it and recomposes the UI without recreating the
 * activity. An intent that is not a share, or has an unsupported type, sets the input to null.
 */
package com.dranovel.cuttothechase

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.IntentCompat
import com.dranovel.cuttothechase.ui.CutToTheChaseTheme

class MainActivity : ComponentActivity() {

    private val sharedInputState = mutableStateOf<SharedInput?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        sharedInputState.value = extractSharedInput(intent)

        val pInfo = packageManager.getPackageInfo(packageName, 0)
        // The version code is read as a Long and narrowed to Int, the type the update check
        // compares against.
        val versionCode = pInfo.longVersionCode.toInt()
        val versionName = pInfo.versionName ?: "?"

        setContent {
            CutToTheChaseTheme {
                CutToTheChaseApp(
                    sharedInput = sharedInputState.value,
                    currentVersionCode = versionCode,
                    currentVersionName = versionName,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Storing the new intent keeps later reads of intent consistent with the share just
        // received.
        setIntent(intent)
        sharedInputState.value = extractSharedInput(intent)
    }

    // Only ACTION_SEND with plain text (a link) or a video stream is accepted.
    private fun extractSharedInput(intent: Intent?): SharedInput? {
        if (intent == null || intent.action != Intent.ACTION_SEND) return null
        val type = intent.type ?: return null
        return when {
            type == "text/plain" -> {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let { SharedInput.Link(it) }
            }
            // Any video subtype qualifies, such as video/mp4, and a missing stream extra gives
            // null rather than a file input.
            type.startsWith("video/") -> {
                val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                uri?.let { SharedInput.LocalFile(it) }
            }
            else -> null
        }
    }
}

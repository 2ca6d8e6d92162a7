/*
 * Defines three icon lambdas once as object properties so callers reuse the same composable
 * instance; each draws an icon with a fixed tint and a text description read by accessibility
 * services.
 */
package com.dranovel.cuttothechase.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.dranovel.cuttothechase.R

/** Icons shown by the full-screen frame viewer. */
object ComposableSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Close", tint = Color.White)
    }
    /**
     * Same colour value as the private Emerald in Theme.kt.
     */
    val savedIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Check, "Saved", tint = Color(0xFF10B981))
    }
    val saveToGalleryIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_download), "Save to gallery", tint = Color.White)
    }
}

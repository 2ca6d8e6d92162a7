/*
 * Picks one of two Material 3 colour schemes from the system dark-mode setting and wraps content
 * in MaterialTheme with it, so descendants read their colours from MaterialTheme.colorScheme.
 */
package com.dranovel.cuttothechase.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Emerald = Color(0xFF10B981)
private val EmeraldDark = Color(0xFF059669)

/**
 * Slots left unset here keep the defaults of darkColorScheme.
 */
private val DarkColors = darkColorScheme(
    primary = Emerald,
    onPrimary = Color(0xFF00201A),
    secondary = EmeraldDark,
    background = Color(0xFF0A0A0A),
    onBackground = Color(0xFFEAEAEA),
    surface = Color(0xFF161616),
    onSurface = Color(0xFFEAEAEA),
    surfaceVariant = Color(0xFF222222),
    error = Color(0xFFFF6B6B),
)

/**
 * The two accent colours swap primary and secondary roles compared with DarkColors.
 */
private val LightColors = lightColorScheme(
    primary = EmeraldDark,
    onPrimary = Color.White,
    secondary = Emerald,
    background = Color(0xFFFAFAF9),
    onBackground = Color(0xFF161616),
    surface = Color.White,
    onSurface = Color(0xFF161616),
    surfaceVariant = Color(0xFFF0F0EE),
    error = Color(0xFFBA1A1A),
)

@Composable
fun CutToTheChaseTheme(content: @Composable () -> Unit) {
    // Evaluated on every composition of this function, with no app-level override of the system
    // setting.
    val colors = if (isSystemInDarkTheme()) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}

/*
 * Applies the app's fixed light color scheme to everything composed inside FieldOpsTheme. It also
 * places that content on a full-screen surface painted with the scheme's background.
 */
package com.tornerex.fieldops

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Deep teal on white, with dark text, so every screen stays readable outdoors.
private val fieldOpsColors = lightColorScheme(
    primary = Color(0xFF0B5D6B),
    onPrimary = Color.White,
    secondary = Color(0xFF3E5C76),
    onSecondary = Color.White,
    background = Color.White,
    onBackground = Color(0xFF1B1B1B),
    surface = Color.White,
    onSurface = Color(0xFF1B1B1B),
    surfaceVariant = Color(0xFFE3EEF0),
    onSurfaceVariant = Color(0xFF1B1B1B),
    error = Color(0xFFB3261E),
)

/**
 * Wrap each screen's root in this once, because composables outside it read MaterialTheme's
 * default colors instead of fieldOpsColors.
 */
@Composable
fun FieldOpsTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = fieldOpsColors) {
        // This Surface sits inside MaterialTheme, so colorScheme.background here already resolves
        // to fieldOpsColors rather than the default scheme.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background, content = content)
    }
}

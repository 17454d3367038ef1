/*
 * Shared building blocks that every screen is composed from. TornerexScaffold frames a screen with
 * a fixed title bar over a scrolling body column, and the screen's own content runs inside that
 * column. The text field, the two button styles and the card all fill the body's width, so screens
 * stack them without sizing anything themselves. Because the body scrolls, items low on a long
 * screen may sit off screen until scrolled to.
 */
package com.tornerex.fieldops.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * A title bar, with a Back control only when onBack is given, above the screen's content in a
 * scrolling column.
 */
@Composable
fun TornerexScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The title bar stays put while the content moves, because only the inner Column below carries
    // verticalScroll.
    Column(modifier = Modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.primary, modifier = Modifier.fillMaxWidth()) {
            Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) {
                    // Back appears only when a handler is passed, so a screen that passes none,
                    // like home, shows just its title. The label uses onPrimary so it stays
                    // readable on the primary-colored bar.
                    TextButton(onClick = onBack) { Text("Back", color = MaterialTheme.colorScheme.onPrimary) }
                }
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(8.dp)
                )
            }
        }
        // The body takes the remaining height and remembers its scroll position across
        // recompositions. Padding comes after verticalScroll, so the 16dp inset scrolls with the
        // content, and children sit 12dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/**
 * maxLines defaults to Int.MAX_VALUE, so a multi-line field grows without a cap. isPassword only
 * masks what is drawn; onValueChange still receives the raw text.
 */
@Composable
fun TornerexTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isPassword: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = Int.MAX_VALUE
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        minLines = minLines,
        maxLines = maxLines,
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * enabled lets a caller hold a button back, as the check-in confirm does until confirmSave is
 * true.
 */
@Composable
fun PrimaryActionButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

@Composable
fun SecondaryActionButton(text: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
}

/**
 * A card groups related lines with a 6dp gap, tighter than the 12dp between items in the scaffold
 * body.
 */
@Composable
fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            content = content
        )
    }
}

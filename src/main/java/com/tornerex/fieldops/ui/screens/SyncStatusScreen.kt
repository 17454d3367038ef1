/*
 * Shows an overall sync message and a Sync now action above one card per queued item, each with
 * its title, detail and status.
 */
package com.tornerex.fieldops.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.ui.components.InfoCard
import com.tornerex.fieldops.ui.components.PrimaryActionButton
import com.tornerex.fieldops.ui.components.TornerexScaffold

@Composable
fun SyncStatusScreen(
    items: List<SyncQueueItem>,
    syncMessage: String,
    onSyncNow: () -> Unit,
    onBack: () -> Unit
) {
    TornerexScaffold("Sync status", onBack = onBack) {
        InfoCard { Text(syncMessage) }
        // The button only calls onSyncNow. The message and cards change only when the caller
        // passes new values.
        PrimaryActionButton("Sync now", onSyncNow)
        items.forEach { item ->
            InfoCard {
                Text(item.title, fontWeight = FontWeight.Bold)
                Text(item.detail)
                Text("Status: ${item.status}")
            }
        }
    }
}

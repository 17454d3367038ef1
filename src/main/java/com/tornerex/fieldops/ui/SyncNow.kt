/*
 * Runs one sync pass with the current auth token, turns its result into a user message, and then
 * rebuilds the visible queue from local storage. The first message stays on screen while the
 * suspended sync call runs.
 */
package com.tornerex.fieldops.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.sync.SyncRunStatus
import com.tornerex.fieldops.data.sync.TornerexSyncEngine

suspend fun syncNow(
    syncEngine: TornerexSyncEngine,
    syncItems: SnapshotStateList<SyncQueueItem>,
    service: LocalDatabaseService,
    syncMessage: MutableState<String>,
    authToken: MutableState<String>
) {
    syncMessage.value = "Syncing now. This may take a moment on a weak network."
    val report = syncEngine.syncOnce(authToken.value)
    // This when assigns a value and has no else branch, so a new SyncRunStatus value will not
    // compile here until it gets a message.
    syncMessage.value = when (report.status) {
        SyncRunStatus.Offline -> "No network yet. Your records are still saved on this phone."
        SyncRunStatus.Complete -> "Sync complete. Your records are backed up."
        SyncRunStatus.Partial -> "Some records did not upload. Check the list and try again later."
    }
    // Clearing and re-adding replaces the list with the database's visible items, which drops the
    // in-memory Pending rows added by the submit functions.
    syncItems.clear()
    syncItems.addAll(service.listVisibleSyncItems().map { it.toVisibleSyncQueueItem() })
}

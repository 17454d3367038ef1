/*
 * Turns a stored sync queue record into a display item. The entity type picks a fixed title, the
 * operation and id form the detail, and the local status maps one-to-one onto the visible status.
 */
package com.tornerex.fieldops.data.sync

import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.SyncStatus
import com.tornerex.fieldops.data.local.LocalSyncStatus
import com.tornerex.fieldops.data.local.SyncEntityType

fun SyncQueueRecord.toVisibleSyncQueueItem(): SyncQueueItem {
    // For example, an operation "update" on entity "t-7" gives the detail "Update - t-7", because
    // only the first character is uppercased.
    return SyncQueueItem(
        title = entityType.visibleTitle(),
        detail = "${operation.replaceFirstChar { it.uppercase() }} - $entityId",
        status = status.toVisibleStatus(),
    )
}

private fun SyncEntityType.visibleTitle(): String {
    // The when covers every entity type with no else branch, so adding a new type will not compile
    // until it gets a title here.
    return when (this) {
        SyncEntityType.Tenant -> "Organisation data"
        SyncEntityType.User -> "User data"
        SyncEntityType.Trip -> "Trip"
        SyncEntityType.CheckIn -> "Check-in"
        SyncEntityType.Incident -> "Incident"
        SyncEntityType.MediaAttachment -> "Media attachment"
        SyncEntityType.AuditEvent -> "Audit event"
    }
}

private fun LocalSyncStatus.toVisibleStatus(): SyncStatus {
    return when (this) {
        LocalSyncStatus.Pending -> SyncStatus.Pending
        LocalSyncStatus.Syncing -> SyncStatus.Syncing
        LocalSyncStatus.Synced -> SyncStatus.Synced
        LocalSyncStatus.Failed -> SyncStatus.Failed
        LocalSyncStatus.Conflict -> SyncStatus.Conflict
    }
}

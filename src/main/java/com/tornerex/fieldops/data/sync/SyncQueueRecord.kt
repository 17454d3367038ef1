/*
 * Immutable value for one queued sync operation, with its status and attempt count.
 */
package com.tornerex.fieldops.data.sync

import com.tornerex.fieldops.data.local.LocalSyncStatus
import com.tornerex.fieldops.data.local.SyncEntityType

/**
 * Because this is a data class, equality compares all eleven properties and copy() gives modified
 * instances.
 */
data class SyncQueueRecord(
    val id: String,
    val tenantId: String,
    val entityType: SyncEntityType,
    val entityId: String,
    val operation: String,
    val payloadJson: String,
    val idempotencyKey: String,
    val status: LocalSyncStatus,
    val attemptCount: Int,
    val createdAt: Long,
    val updatedAt: Long
)

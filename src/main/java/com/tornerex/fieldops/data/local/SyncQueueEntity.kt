/*
 * Room row for sync_queue: an operation and JSON payload tied to one tenant's entity, with status,
 * attempts, last error and timestamps.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The two composite indexes serve queries filtering by tenant and status, and lookups of the rows
 * for one entity.
 */
@Entity(
    tableName = "sync_queue",
    indices = [
        Index(value = ["tenantId", "status"]),
        Index(value = ["entityType", "entityId"]),
    ],
)
data class SyncQueueEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payloadJson: String,
    val idempotencyKey: String,
    val status: LocalSyncStatus = LocalSyncStatus.Pending,
    val attemptCount: Int = 0,
    val lastError: String? = null,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)

/*
 * Records one audited action on an entity within a tenant, with JSON metadata and sync state.
 */
package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "audit_events",
)
/**
 * A new event starts as Pending, with a locally generated id and a null serverReceivedTime until
 * AuditEventDao.updateSyncMetadata sets it.
 */
data class AuditEventEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val actorUserId: String?,
    val action: String,
    val entityType: String,
    val entityId: String?,
    val metadataJson: String = "{}",
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)

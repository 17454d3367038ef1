/*
 * Keeps the local Room database in step with a sync server: the push side reads queued changes,
 * records each one's outcome, and the pull side writes server data back. pendingSyncItems feeds
 * the worker, which then calls markSyncing and one of markSynced, markFailed or markConflict for
 * each item. Each mark method loads the queue row first, then updates that row and the matching
 * entity table's sync metadata (through updateEntityMetadata) in one transaction, so the two rows
 * change together. Failures and conflicts also write an audit row in that same transaction.
 * applyPull writes a whole batch in one transaction, and the pull watermark lives as text in a
 * single app settings row.
 */
package com.tornerex.fieldops.data.sync

import androidx.room.withTransaction
import com.tornerex.fieldops.data.local.AppSettingEntity
import com.tornerex.fieldops.data.local.AuditEventEntity
import com.tornerex.fieldops.data.local.EmergencyContactEntity
import com.tornerex.fieldops.data.local.LocalSyncStatus
import com.tornerex.fieldops.data.local.SyncEntityType
import com.tornerex.fieldops.data.local.SyncQueueEntity
import com.tornerex.fieldops.data.local.TornerexLocalDatabase
import org.json.JSONObject

/**
 * Room-backed sync store: tracks sync queue item status, keeps entity sync metadata aligned
 * and applies server data from pulls.
 */
class RoomSyncLocalStore(
    private val database: TornerexLocalDatabase
) : SyncLocalStore {
    /**
     * The key is private, so the watermark can only be read and written through
     * lastSuccessfulPullTime and setLastSuccessfulPullTime below.
     */
    private companion object {
        // Settings key holding the pull watermark.
        const val LAST_PULL_SETTING = "sync_last_successful_pull_time"
    }

    // Select pending, syncing and failed queue items for the push worker.
    override suspend fun pendingSyncItems(): List<SyncQueueRecord> {
        // Syncing is in the list, so an item whose markSyncing ran but whose outcome was never
        // recorded is returned again on the next call. Rows whose entityType text matches no
        // SyncEntityType are dropped by mapNotNull. They stay in the table but are never returned.
        return database.syncQueueDao().listByStatuses(
            listOf(
                LocalSyncStatus.Pending.storageValue,
                LocalSyncStatus.Syncing.storageValue,
                LocalSyncStatus.Failed.storageValue
            )
        ).mapNotNull { it.toSyncQueueRecord() }
    }

    // Mark queue item and its entity as syncing while request is in flight.
    override suspend fun markSyncing(syncQueueItemId: String) {
        // The lookup runs before the transaction. An unknown id returns without writing anything,
        // and the same holds for every mark method. attemptCount and serverReceivedTime carry over
        // unchanged, and lastError is cleared.
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        val now = nowMillis()
        // Both rows are written in one transaction, so a failure cannot leave the queue row
        // Syncing while the entity row keeps its old status.
        database.withTransaction {
            database.syncQueueDao().updateSyncMetadata(
                id = item.id,
                status = LocalSyncStatus.Syncing,
                attemptCount = item.attemptCount,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now,
                lastError = null
            )
            updateEntityMetadata(
                entityType = item.entityType,
                entityId = item.entityId,
                status = LocalSyncStatus.Syncing,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now
            )
        }
    }

    // Mark accepted response as synced and persist the server_received_time it returned.
    override suspend fun markSynced(syncQueueItemId: String, serverReceivedTime: Long?) {
        // Unlike the other mark methods, this one replaces serverReceivedTime with the argument,
        // even when the argument is null. A null therefore clears the stored value on both rows.
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        val now = nowMillis()
        database.withTransaction {
            database.syncQueueDao().updateSyncMetadata(
                id = item.id,
                status = LocalSyncStatus.Synced,
                attemptCount = item.attemptCount,
                serverReceivedTime = serverReceivedTime,
                updatedAt = now,
                lastError = null
            )
            updateEntityMetadata(
                entityType = item.entityType,
                entityId = item.entityId,
                status = LocalSyncStatus.Synced,
                serverReceivedTime = serverReceivedTime,
                updatedAt = now
            )
        }
    }

    // Persist failure reason, increase retry counter and audit the failure.
    override suspend fun markFailed(syncQueueItemId: String, reason: String) {
        // Only failures bump attemptCount: an item at 2 attempts becomes 3, with status Failed.
        // Failed is one of the statuses pendingSyncItems selects, so the item is offered again.
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        val now = nowMillis()
        database.withTransaction {
            database.syncQueueDao().updateSyncMetadata(
                id = item.id,
                status = LocalSyncStatus.Failed,
                attemptCount = item.attemptCount + 1,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now,
                lastError = reason
            )
            updateEntityMetadata(
                entityType = item.entityType,
                entityId = item.entityId,
                status = LocalSyncStatus.Failed,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now
            )
            // Because the audit insert sits inside the transaction, the audit row commits or rolls
            // back with the status change.
            audit(
                tenantId = item.tenantId,
                action = "local_sync_item_failed",
                entityType = item.entityType,
                entityId = item.entityId,
                metadata = mapOf("reason" to reason)
            )
        }
    }

    // Mark item and entity as conflicting, apply the server trip status and audit the conflict.
    override suspend fun markConflict(
        syncQueueItemId: String,
        serverRecord: Map<String, Any?>,
        reason: String
    ) {
        // attemptCount is kept as it is. Conflict is not among the statuses pendingSyncItems
        // selects, so a conflicted item is no longer returned by it.
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        val now = nowMillis()
        database.withTransaction {
            database.syncQueueDao().updateSyncMetadata(
                id = item.id,
                status = LocalSyncStatus.Conflict,
                attemptCount = item.attemptCount,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now,
                lastError = reason
            )
            updateEntityMetadata(
                entityType = item.entityType,
                entityId = item.entityId,
                status = LocalSyncStatus.Conflict,
                serverReceivedTime = item.serverReceivedTime,
                updatedAt = now
            )
            // This runs after updateEntityMetadata. For a trip with a string status, it writes the
            // trip's sync status as Conflict again and sets serverReceivedTime from serverRecord,
            // replacing the value written just above.
            applyServerAuthorityForConflict(item, serverRecord, now)
            audit(
                tenantId = item.tenantId,
                action = "local_sync_conflict_marked",
                entityType = item.entityType,
                entityId = item.entityId,
                metadata = mapOf("reason" to reason, "server_record" to serverRecord)
            )
        }
    }

    // Apply server-provided entities in one transaction.
    override suspend fun applyPull(batch: PullBatch) {
        // One timestamp is taken for the whole batch, so every row touched by this pull gets the
        // same updatedAt.
        val now = nowMillis()
        database.withTransaction {
            // Server authority for trip status transitions.
            batch.trips.forEach { payload ->
                val id = payload["id"] as? String ?: return@forEach
                // Trips without a string id or string status are skipped without any error. The
                // rest of the batch still applies.
                val status = payload["status"] as? String ?: return@forEach
                database.tripDao().applyServerStatus(
                    id = id,
                    serverStatus = status,
                    syncStatus = LocalSyncStatus.Synced,
                    serverReceivedTime = payload.long("server_received_time"),
                    updatedAt = now
                )
            }

            // From tenant and user payloads, only id and server_received_time are read. Each
            // matching row is marked Synced, and no other payload field is written here.
            batch.tenants.forEach { payload ->
                val id = payload["id"] as? String ?: return@forEach
                database.tenantDao().updateSyncMetadata(
                    id = id,
                    status = LocalSyncStatus.Synced,
                    serverReceivedTime = payload.long("server_received_time"),
                    updatedAt = now
                )
            }
            batch.users.forEach { payload ->
                val id = payload["id"] as? String ?: return@forEach
                database.userDao().updateSyncMetadata(
                    id = id,
                    status = LocalSyncStatus.Synced,
                    serverReceivedTime = payload.long("server_received_time"),
                    updatedAt = now
                )
            }
            // The grouping key prefers tenantId over tenant_id, and contacts with neither land in
            // the null group, which is skipped. Tenants absent from the batch keep their stored
            // contacts. A contact that fails conversion still counts toward its tenant's group. A
            // tenant sending 3 contacts, one without a phone, therefore ends up with only 2
            // stored.
            batch.emergencyContacts
                .groupBy { it["tenantId"] as? String ?: (it["tenant_id"] as? String) }
                .forEach { (tenantId, contacts) ->
                    if (tenantId == null) return@forEach
                    // Replace-all-per-tenant: drop the tenant's stored contacts, then insert
                    // exactly what came back from this pull.
                    database.emergencyContactDao().deleteByTenant(tenantId)
                    database.emergencyContactDao().insertAll(
                        contacts.mapNotNull { it.toEmergencyContactEntity(now) }
                    )
                }
        }
    }

    // Used as `since` input for pull requests.
    override suspend fun lastSuccessfulPullTime(): Long? {
        // A missing row or a value that is not a whole decimal number gives null, the same as no
        // pull having succeeded.
        return database.appSettingsDao().get(LAST_PULL_SETTING)?.value?.toLongOrNull()
    }

    // Stores the pull watermark in one settings row.
    override suspend fun setLastSuccessfulPullTime(timestampMillis: Long) {
        // The upsert overwrites the single row, and the value is written as a decimal string that
        // toLongOrNull above can read back.
        database.appSettingsDao().upsert(
            AppSettingEntity(key = LAST_PULL_SETTING, value = timestampMillis.toString())
        )
    }

    // Keeps per-entity sync metadata aligned with queue status transitions.
    private suspend fun updateEntityMetadata(
        entityType: String,
        entityId: String,
        status: LocalSyncStatus,
        serverReceivedTime: Long?,
        updatedAt: Long
    ) {
        // An entityType matching none of these cases updates no entity row. The caller's queue row
        // update still happens.
        when (entityType) {
            SyncEntityType.Tenant.storageValue -> database.tenantDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.User.storageValue -> database.userDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.Trip.storageValue -> database.tripDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.CheckIn.storageValue -> database.checkInDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.Incident.storageValue -> database.incidentDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.MediaAttachment.storageValue -> database.mediaAttachmentDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
            SyncEntityType.AuditEvent.storageValue -> database.auditEventDao()
                .updateSyncMetadata(entityId, status, serverReceivedTime, updatedAt)
        }
    }

    // Apply server authoritative trip status immediately when trip-specific conflict arises.
    private suspend fun applyServerAuthorityForConflict(
        item: SyncQueueEntity,
        serverRecord: Map<String, Any?>,
        now: Long
    ) {
        // A conflict on any non-trip entity changes only the sync metadata already written by the
        // caller.
        if (item.entityType != SyncEntityType.Trip.storageValue) {
            return
        }
        // If status is absent or not a string, nothing is applied, and the trip keeps its local
        // status with Conflict metadata.
        val serverStatus = serverRecord.string("status") ?: return
        database.tripDao().applyServerStatus(
            id = item.entityId,
            serverStatus = serverStatus,
            syncStatus = LocalSyncStatus.Conflict,
            serverReceivedTime = serverRecord.long("server_received_time"),
            updatedAt = now
        )
    }

    // Append-only event capture for sync-local outcomes.
    private suspend fun audit(
        tenantId: String,
        action: String,
        entityType: String,
        entityId: String?,
        metadata: Map<String, Any>
    ) {
        // No actor is recorded. metadataJson comes from JSONObject built from the map, so in
        // markConflict the nested server_record map is serialized inside it.
        database.auditEventDao().insert(
            AuditEventEntity(
                tenantId = tenantId,
                actorUserId = null,
                action = action,
                entityType = entityType,
                entityId = entityId,
                metadataJson = JSONObject(metadata).toString()
            )
        )
    }

    // Converts persisted queue text back to typed contract values used by worker logic.
    private fun SyncQueueEntity.toSyncQueueRecord(): SyncQueueRecord? {
        // Unknown entityType text makes this null, which pendingSyncItems filters out. Every other
        // field, including status and operation, is passed through as stored.
        val mappedEntityType = SyncEntityType.entries.firstOrNull { it.storageValue == entityType }
            ?: return null
        return SyncQueueRecord(
            id = id,
            tenantId = tenantId,
            entityType = mappedEntityType,
            entityId = entityId,
            operation = operation,
            payloadJson = payloadJson,
            idempotencyKey = idempotencyKey,
            status = status,
            attemptCount = attemptCount,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }

    // Safe extraction from nullable pull payload attributes.
    private fun Map<String, Any?>.string(key: String): String? = this[key] as? String

    private fun Map<String, Any?>.long(key: String): Long? {
        // JSON numbers can arrive as Int, Long or Double, so all three are accepted. A Double is
        // truncated toward zero, so 1700000000000.9 becomes 1700000000000. A String must be a
        // whole integer, so "12.5" gives null, as does any other type.
        return when (val value = this[key]) {
            is Long -> value
            is Int -> value.toLong()
            is Double -> value.toLong()
            is String -> value.toLongOrNull()
            else -> null
        }
    }

    // Converts pull payload into EmergencyContactEntity; id, tenant, name and phone are required.
    private fun Map<String, Any?>.toEmergencyContactEntity(now: Long): EmergencyContactEntity? {
        // Any missing id, tenant, name or phone makes this null. scope defaults to organisation
        // and role to Emergency contact, while team, user, location and notes may stay null. The
        // camelCase key wins over the snake_case one wherever both are read.
        val id = string("id") ?: return null
        val tenantId = string("tenantId") ?: string("tenant_id") ?: return null
        val scope = string("scope") ?: "organisation"
        val teamId = string("teamId") ?: string("team_id")
        val userId = string("userId") ?: string("user_id")
        val name = string("name") ?: return null
        val role = string("role") ?: "Emergency contact"
        val phone = string("phone") ?: return null
        val location = string("location")
        val notes = string("notes")
        val serverReceivedTime = long("server_received_time")
        return EmergencyContactEntity(
            id = id,
            tenantId = tenantId,
            scope = scope,
            teamId = teamId,
            userId = userId,
            name = name,
            role = role,
            phone = phone,
            location = location,
            notes = notes,
            syncStatus = LocalSyncStatus.Synced,
            serverReceivedTime = serverReceivedTime,
            updatedAt = now
        )
    }

    /**
     * Device wall-clock time, used for updatedAt on every write here. It is not taken from the
     * server, and changes to the device clock change it.
     */
    private fun nowMillis(): Long = System.currentTimeMillis()
}

/*
 * Records field work made while offline (trips, check-ins, incidents and media metadata) in the
 * local Room database and keeps a sync queue that a syncing caller drains later. Each create
 * method builds an entity, then in one transaction inserts it, queues a create item with a JSON
 * payload through enqueue, and writes an audit event that audit also queues. The sync methods read
 * queue items by status. When a caller reports an outcome, they move both the queue row and the
 * entity's own sync status to synced, failed or back to pending through updateEntitySyncStatus.
 * Every change that touches several rows runs inside withTransaction, so queue and entity states
 * change together.
 */
package com.tornerex.fieldops.data.local

import androidx.room.withTransaction
import java.util.UUID
import org.json.JSONObject

/**
 * Keeps no state besides the database handle; each method reaches storage only through its DAOs.
 */
class LocalDatabaseService(
    private val database: TornerexLocalDatabase,
) {
    suspend fun createTripOffline(input: OfflineTripInput): TripEntity {
        // The trip code is "LOCAL-" plus the first eight characters of a random UUID, upper-cased.
        // The contact plan is derived from the interval, so 30 gives "Check in every 30 minutes".
        // The status always starts as "submitted".
        val trip = TripEntity(
            tenantId = input.tenantId,
            createdByUserId = input.userId,
            tripCode = "LOCAL-${shortId()}",
            destination = input.destination,
            purpose = input.purpose,
            expectedDepartureTime = input.expectedDepartureTime,
            expectedReturnTime = input.expectedReturnTime,
            travelMode = input.travelMode,
            emergencyContact = input.emergencyContact,
            checkInIntervalMinutes = input.checkInIntervalMinutes,
            contactPlan = "Check in every ${input.checkInIntervalMinutes} minutes",
            routeNotes = input.routeNotes,
            riskLevel = input.riskLevel,
            status = "submitted",
        )
        // Four rows are written here: the trip, its create queue item, the audit event and the
        // audit event's own queue item. withTransaction commits them together, so an exception in
        // any step rolls back the trip insert too, including one thrown while building the JSON
        // payload inside the block.
        database.withTransaction {
            database.tripDao().insert(trip)
            // The trip's id is already set on the built entity and becomes the queue item's
            // entityId, which later lets updateEntitySyncStatus find this row again.
            enqueue(input.tenantId, SyncEntityType.Trip, trip.id, SyncOperation.Create, tripPayload(trip))
            audit(input.tenantId, input.userId, "local_trip_created", "trip", trip.id)
        }
        return trip
    }

    /**
     * Works like createTripOffline, saving, queuing and auditing the check-in in one transaction;
     * every field comes straight from input with nothing derived.
     */
    suspend fun createCheckInOffline(input: OfflineCheckInInput): CheckInEntity {
        val checkIn = CheckInEntity(
            tenantId = input.tenantId,
            tripId = input.tripId,
            userId = input.userId,
            timestamp = input.timestamp,
            status = input.status,
            delayReason = input.delayReason,
            note = input.note,
            latitude = input.latitude,
            longitude = input.longitude,
            gpsAccuracyMeters = input.gpsAccuracyMeters,
            batteryLevelPercent = input.batteryLevelPercent,
        )
        database.withTransaction {
            database.checkInDao().insert(checkIn)
            enqueue(input.tenantId, SyncEntityType.CheckIn, checkIn.id, SyncOperation.Create, checkInPayload(checkIn))
            audit(input.tenantId, input.userId, "local_check_in_created", "check_in", checkIn.id)
        }
        return checkIn
    }

    /**
     * Uses the same transactional three-step write as the other create methods, with the reporting
     * user recorded as the audit actor.
     */
    suspend fun createIncidentOffline(input: OfflineIncidentInput): IncidentEntity {
        val incident = IncidentEntity(
            tenantId = input.tenantId,
            tripId = input.tripId,
            reportedByUserId = input.userId,
            type = input.type,
            severity = input.severity,
            description = input.description,
            latitude = input.latitude,
            longitude = input.longitude,
            gpsAccuracyMeters = input.gpsAccuracyMeters,
        )
        database.withTransaction {
            database.incidentDao().insert(incident)
            enqueue(input.tenantId, SyncEntityType.Incident, incident.id, SyncOperation.Create, incidentPayload(incident))
            audit(input.tenantId, input.userId, "local_incident_created", "incident", incident.id)
        }
        return incident
    }

    /**
     * Stores only the metadata of a file already on the device; the file itself is neither read
     * nor copied here. The queued payload carries the path but not the duration or checksum.
     */
    suspend fun attachPhotoAudioMetadata(input: MediaAttachmentInput): MediaAttachmentEntity {
        val media = MediaAttachmentEntity(
            tenantId = input.tenantId,
            ownerType = input.ownerType.storageValue,
            ownerId = input.ownerId,
            mediaType = input.mediaType.storageValue,
            localFilePath = input.localFilePath,
            mimeType = input.mimeType,
            sizeBytes = input.sizeBytes,
            durationSeconds = input.durationSeconds,
            checksumSha256 = input.checksumSha256,
        )
        database.withTransaction {
            database.mediaAttachmentDao().insert(media)
            enqueue(input.tenantId, SyncEntityType.MediaAttachment, media.id, SyncOperation.Create, mediaPayload(media))
            // This method records no user, so the audit event's actor is null.
            audit(input.tenantId, null, "local_media_attached", "media_attachment", media.id)
        }
        return media
    }

    /**
     * Returns only items still waiting to be sent; items that are syncing, failed, in conflict or
     * synced are left out.
     */
    suspend fun listPendingSyncItems(): List<SyncQueueEntity> {
        return database.syncQueueDao().listByStatuses(listOf(LocalSyncStatus.Pending.storageValue))
    }

    /**
     * Returns every queued item that is not yet synced, including ones in error or conflict;
     * synced items drop out of this list.
     */
    suspend fun listVisibleSyncItems(): List<SyncQueueEntity> {
        return database.syncQueueDao().listByStatuses(
            listOf(
                LocalSyncStatus.Pending.storageValue,
                LocalSyncStatus.Syncing.storageValue,
                LocalSyncStatus.Failed.storageValue,
                LocalSyncStatus.Conflict.storageValue,
            ),
        )
    }

    /**
     * An unknown id returns without any change. Otherwise the queue row and the entity it points
     * to are both set to synced in one transaction, with null passed as the error text.
     */
    suspend fun markItemAsSynced(syncQueueItemId: String) {
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        database.withTransaction {
            database.syncQueueDao().updateStatus(item.id, LocalSyncStatus.Synced, nowMillis(), null)
            updateEntitySyncStatus(item, LocalSyncStatus.Synced)
        }
    }

    /**
     * Works like markItemAsSynced but stores the error on the queue row and adds an audit event
     * whose metadata is, for example, {"error":"timeout"}.
     */
    suspend fun markItemAsFailed(syncQueueItemId: String, error: String) {
        val item = database.syncQueueDao().findById(syncQueueItemId) ?: return
        database.withTransaction {
            database.syncQueueDao().updateStatus(item.id, LocalSyncStatus.Failed, nowMillis(), error)
            updateEntitySyncStatus(item, LocalSyncStatus.Failed)
            // This audit event is inserted directly rather than through audit, so it gets no sync
            // queue item of its own; its entityType is the queue item's stored type string.
            database.auditEventDao().insert(
                AuditEventEntity(
                    tenantId = item.tenantId,
                    actorUserId = null,
                    action = "local_sync_item_failed",
                    entityType = item.entityType,
                    entityId = item.entityId,
                    metadataJson = JSONObject().put("error", error).toString(),
                ),
            )
        }
    }

    // Resets failed queue items and their entities to pending; returns how many were failed.
    suspend fun retryFailedSync(): Int {
        // The failed list is read before the transaction opens, and the returned count is the size
        // of this list.
        val failedItems = database.syncQueueDao().listByStatuses(listOf(LocalSyncStatus.Failed.storageValue))
        database.withTransaction {
            failedItems.forEach { item ->
                updateEntitySyncStatus(item, LocalSyncStatus.Pending)
            }
            // Entity rows are set to pending first, then the DAO's retryFailed updates the queue
            // rows in one call, stamped with the current time.
            database.syncQueueDao().retryFailed(nowMillis())
        }
        return failedItems.size
    }

    /**
     * Runs only inside the create methods' transactions. The idempotency key takes the form "<type
     * value>:<entity id>:<operation value>", so one entity gets one key per operation.
     */
    private suspend fun enqueue(
        tenantId: String,
        entityType: SyncEntityType,
        entityId: String,
        operation: SyncOperation,
        payloadJson: String,
    ) {
        database.syncQueueDao().insert(
            SyncQueueEntity(
                tenantId = tenantId,
                entityType = entityType.storageValue,
                entityId = entityId,
                operation = operation.storageValue,
                payloadJson = payloadJson,
                idempotencyKey = "${entityType.storageValue}:$entityId:${operation.storageValue}",
            ),
        )
    }

    // Stores the audit event locally and queues it for sync as well.
    private suspend fun audit(
        tenantId: String,
        actorUserId: String?,
        action: String,
        entityType: String,
        entityId: String,
    ) {
        // Called only from inside the create methods' transactions, so the audit row and its queue
        // item roll back together with the entity.
        val auditEvent = AuditEventEntity(
            tenantId = tenantId,
            actorUserId = actorUserId,
            action = action,
            entityType = entityType,
            entityId = entityId,
        )
        database.auditEventDao().insert(auditEvent)
        // The queue item points at the audit event's own id, not at the audited entity, so a later
        // status change for it updates the audit event row through updateEntitySyncStatus.
        val queueItem = SyncQueueEntity(
            tenantId = tenantId,
            entityType = SyncEntityType.AuditEvent.storageValue,
            entityId = auditEvent.id,
            operation = SyncOperation.Create.storageValue,
            payloadJson = auditPayload(auditEvent),
            idempotencyKey = "audit_event:${auditEvent.id}:create",
        )
        database.syncQueueDao().insert(queueItem)
    }

    /**
     * Maps the queue item's stored type string to the DAO that owns the row. Tenant and user rows
     * use updateSyncMetadata with a null third argument, and the rest use updateSyncStatus. All
     * branches receive the single timestamp read at the start.
     */
    private suspend fun updateEntitySyncStatus(item: SyncQueueEntity, status: LocalSyncStatus) {
        val updatedAt = nowMillis()
        // A type string that matches no branch does nothing, because this when is a statement with
        // no else; the caller still updates the queue row.
        when (item.entityType) {
            SyncEntityType.Tenant.storageValue -> database.tenantDao().updateSyncMetadata(item.entityId, status, null, updatedAt)
            SyncEntityType.User.storageValue -> database.userDao().updateSyncMetadata(item.entityId, status, null, updatedAt)
            SyncEntityType.Trip.storageValue -> database.tripDao().updateSyncStatus(item.entityId, status, updatedAt)
            SyncEntityType.CheckIn.storageValue -> database.checkInDao().updateSyncStatus(item.entityId, status, updatedAt)
            SyncEntityType.Incident.storageValue -> database.incidentDao().updateSyncStatus(item.entityId, status, updatedAt)
            SyncEntityType.MediaAttachment.storageValue -> database.mediaAttachmentDao().updateSyncStatus(item.entityId, status, updatedAt)
            SyncEntityType.AuditEvent.storageValue -> database.auditEventDao().updateSyncStatus(item.entityId, status, updatedAt)
        }
    }

    /**
     * Serialises the trip as its create payload with snake_case keys, sending travelMode under
     * "transport_mode". org.json's put removes a key whose value is null, so any null field is
     * absent from the payload rather than written as null.
     */
    private fun tripPayload(trip: TripEntity): String {
        return JSONObject()
            .put("id", trip.id)
            .put("tenant_id", trip.tenantId)
            .put("destination", trip.destination)
            .put("purpose", trip.purpose)
            .put("expected_departure_time", trip.expectedDepartureTime)
            .put("expected_return_time", trip.expectedReturnTime)
            .put("transport_mode", trip.travelMode)
            .put("emergency_contact", trip.emergencyContact)
            .put("check_in_interval_minutes", trip.checkInIntervalMinutes)
            .put("route_notes", trip.routeNotes)
            .put("risk_level", trip.riskLevel)
            .put("device_time", trip.deviceTime)
            .toString()
    }

    /**
     * Follows the same pattern as tripPayload; GPS accuracy is sent as "gps_accuracy_m", and any
     * field that is null leaves its key out.
     */
    private fun checkInPayload(checkIn: CheckInEntity): String {
        return JSONObject()
            .put("id", checkIn.id)
            .put("tenant_id", checkIn.tenantId)
            .put("trip_id", checkIn.tripId)
            .put("timestamp", checkIn.timestamp)
            .put("status", checkIn.status)
            .put("delay_reason", checkIn.delayReason)
            .put("note", checkIn.note)
            .put("latitude", checkIn.latitude)
            .put("longitude", checkIn.longitude)
            .put("gps_accuracy_m", checkIn.gpsAccuracyMeters)
            .put("battery_level_percent", checkIn.batteryLevelPercent)
            .put("device_time", checkIn.deviceTime)
            .toString()
    }

    /**
     * Uses the same key style as the other payloads; the reporting user and the GPS accuracy stay
     * in the local row only.
     */
    private fun incidentPayload(incident: IncidentEntity): String {
        return JSONObject()
            .put("id", incident.id)
            .put("tenant_id", incident.tenantId)
            .put("trip_id", incident.tripId)
            .put("type", incident.type)
            .put("severity", incident.severity)
            .put("description", incident.description)
            .put("latitude", incident.latitude)
            .put("longitude", incident.longitude)
            .put("device_time", incident.deviceTime)
            .toString()
    }

    /**
     * ownerType and mediaType already hold storage strings taken from input, so they are sent
     * exactly as stored.
     */
    private fun mediaPayload(media: MediaAttachmentEntity): String {
        return JSONObject()
            .put("id", media.id)
            .put("tenant_id", media.tenantId)
            .put("owner_type", media.ownerType)
            .put("owner_id", media.ownerId)
            .put("media_type", media.mediaType)
            .put("local_file_path", media.localFilePath)
            .put("mime_type", media.mimeType)
            .put("size_bytes", media.sizeBytes)
            .put("device_time", media.deviceTime)
            .toString()
    }

    /**
     * Sends the audited entity's type and id but not the actor; failure events written by
     * markItemAsFailed never reach this method because they are not queued.
     */
    private fun auditPayload(auditEvent: AuditEventEntity): String {
        return JSONObject()
            .put("id", auditEvent.id)
            .put("tenant_id", auditEvent.tenantId)
            .put("action", auditEvent.action)
            .put("entity_type", auditEvent.entityType)
            .put("entity_id", auditEvent.entityId)
            .put("device_time", auditEvent.deviceTime)
            .toString()
    }

    /**
     * Takes the first eight characters of the UUID string, which fall before its first hyphen,
     * upper-cased; used only for the readable local trip code.
     */
    private fun shortId(): String = UUID.randomUUID().toString().take(8).uppercase()

    /**
     * Returns wall-clock epoch milliseconds, used for every status timestamp written here.
     */
    private fun nowMillis(): Long = System.currentTimeMillis()
}

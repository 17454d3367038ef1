/*
 * Records an incident locally, then optionally creates a local photo and voice note for it and
 * saves each file's metadata against the incident's id. It adds one pending sync-queue row per
 * saved item, then shows the sync status screen. The incident must exist first because its id is
 * the owner of both attachments. Each step is awaited in turn, so a failure partway keeps the
 * earlier saves and rows but skips the later steps and the navigation.
 */
package com.tornerex.fieldops.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.tornerex.fieldops.data.SyncQueueItem
import com.tornerex.fieldops.data.SyncStatus
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.MediaAttachmentInput
import com.tornerex.fieldops.data.local.MediaLocalFileStore
import com.tornerex.fieldops.data.local.MediaOwnerType
import com.tornerex.fieldops.data.local.MediaType
import com.tornerex.fieldops.data.local.OfflineIncidentInput
import com.tornerex.fieldops.ui.screens.IncidentReportFormData

suspend fun submitIncidentReport(
    service: LocalDatabaseService,
    form: IncidentReportFormData,
    syncItems: SnapshotStateList<SyncQueueItem>,
    mediaFileStore: MediaLocalFileStore,
    screenHistory: SnapshotStateList<AppScreen>,
    tenantId: MutableState<String>,
    activeTripId: MutableState<String>,
    userId: MutableState<String>,
    currentScreen: MutableState<AppScreen>
) {
    // An empty or whitespace-only incident type is stored as "field incident"; severity and
    // description pass through unchanged.
    val incident = service.createIncidentOffline(
        OfflineIncidentInput(
            tenantId = tenantId.value,
            tripId = activeTripId.value,
            userId = userId.value,
            type = form.incidentType.ifBlank { "field incident" },
            severity = form.severity,
            description = form.description
        )
    )
    // Each insert goes to index 0, so when both attachments are chosen the final order is voice
    // note, photo, then incident.
    syncItems.add(
        0,
        SyncQueueItem("Incident report", "${incident.type} - waiting for network", SyncStatus.Pending)
    )
    // The file store creates the photo first, and its returned path, MIME type and size become the
    // metadata row, with owner type Incident and the incident's id as owner.
    if (form.includePhoto) {
        val photo = mediaFileStore.createLocalIncidentPhoto(incident.id)
        service.attachPhotoAudioMetadata(
            MediaAttachmentInput(
                tenantId = tenantId.value,
                ownerType = MediaOwnerType.Incident,
                ownerId = incident.id,
                mediaType = MediaType.Photo,
                localFilePath = photo.path,
                mimeType = photo.mimeType,
                sizeBytes = photo.sizeBytes
            )
        )
        syncItems.add(
            0,
            SyncQueueItem("Incident photo", "Compressed locally - pending upload", SyncStatus.Pending)
        )
    }
    // This uses the same two steps as the photo but with MediaType.Audio. The two flags are
    // independent, so neither, either or both attachments may be saved.
    if (form.includeVoiceNote) {
        val audio = mediaFileStore.createLocalIncidentVoiceNote(incident.id)
        service.attachPhotoAudioMetadata(
            MediaAttachmentInput(
                tenantId = tenantId.value,
                ownerType = MediaOwnerType.Incident,
                ownerId = incident.id,
                mediaType = MediaType.Audio,
                localFilePath = audio.path,
                mimeType = audio.mimeType,
                sizeBytes = audio.sizeBytes
            )
        )
        syncItems.add(
            0,
            SyncQueueItem("Incident voice note", "Compressed locally - pending upload", SyncStatus.Pending)
        )
    }
    // Navigation comes last, after every chosen attachment has been recorded.
    screenHistory.clear()
    currentScreen.value = AppScreen.SyncStatus
}

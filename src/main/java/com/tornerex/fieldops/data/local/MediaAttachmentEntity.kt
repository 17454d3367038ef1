package com.tornerex.fieldops.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One photo or voice-note file kept on the phone for an owner such as an incident. New rows start
 * Pending, like the other records created offline.
 */
@Entity(tableName = "media_attachments")
data class MediaAttachmentEntity(
    @PrimaryKey val id: String = newLocalId(),
    val tenantId: String,
    val ownerType: String,
    val ownerId: String,
    val mediaType: String,
    val localFilePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val durationSeconds: Int? = null,
    val checksumSha256: String? = null,
    val syncStatus: LocalSyncStatus = LocalSyncStatus.Pending,
    val serverReceivedTime: Long? = null,
    val deviceTime: Long = nowMillis(),
    val createdAt: Long = nowMillis(),
    val updatedAt: Long = nowMillis(),
)

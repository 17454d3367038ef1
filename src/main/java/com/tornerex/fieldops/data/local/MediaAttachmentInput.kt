package com.tornerex.fieldops.data.local

/**
 * What attachPhotoAudioMetadata stores for one local media file; duration and checksum are
 * optional.
 */
data class MediaAttachmentInput(
    val tenantId: String,
    val ownerType: MediaOwnerType,
    val ownerId: String,
    val mediaType: MediaType,
    val localFilePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val durationSeconds: Int? = null,
    val checksumSha256: String? = null
)

package com.tornerex.fieldops.data.local

/**
 * storageValue is the stored form, and the server receives it as the media type.
 */
enum class MediaType(
    val storageValue: String,
) {
    Photo("photo"),
    Audio("audio"),
}

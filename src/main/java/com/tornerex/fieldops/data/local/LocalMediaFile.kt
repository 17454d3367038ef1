/*
 * Describes a local file by path, MIME type and size in bytes.
 */
package com.tornerex.fieldops.data.local

data class LocalMediaFile(
    val path: String,
    val mimeType: String,
    val sizeBytes: Long,
)

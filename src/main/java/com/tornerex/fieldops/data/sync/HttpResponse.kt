package com.tornerex.fieldops.data.sync

/**
 * Private to this file, so no other file can use it.
 */
private data class HttpResponse(
    val statusCode: Int,
    val body: String,
)

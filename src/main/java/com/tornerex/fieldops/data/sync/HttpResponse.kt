package com.tornerex.fieldops.data.sync

/**
 * Internal to the module, so HttpTornerexSyncApi in this package can build and read it.
 */
internal data class HttpResponse(
    val statusCode: Int,
    val body: String,
)

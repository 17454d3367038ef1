/*
 * Defines the remote sync calls: push sends one queued record, and pullUpdates fetches a scoped
 * batch of changes since a timestamp.
 */
package com.tornerex.fieldops.data.sync

interface TornerexSyncApi {
    suspend fun push(
        authToken: String,
        item: SyncQueueRecord,
    ): PushResponse

    suspend fun pullUpdates(
        authToken: String,
        sinceMillis: Long?,
        scope: PullScope,
    ): PullBatch
}

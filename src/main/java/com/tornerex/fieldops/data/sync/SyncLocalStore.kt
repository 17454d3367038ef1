/*
 * Suspending storage contract for queued sync items and pull state; every method must be called
 * from a coroutine.
 */
package com.tornerex.fieldops.data.sync

interface SyncLocalStore {
    suspend fun pendingSyncItems(): List<SyncQueueRecord>
    suspend fun markSyncing(syncQueueItemId: String)
    suspend fun markSynced(syncQueueItemId: String, serverReceivedTime: Long?)
    suspend fun markFailed(syncQueueItemId: String, reason: String)
    suspend fun markConflict(syncQueueItemId: String, serverRecord: Map<String, Any?>, reason: String)
    /**
     * The result is nullable, so callers must handle a store with no recorded value.
     */
    suspend fun lastSuccessfulPullTime(): Long?
    suspend fun setLastSuccessfulPullTime(timestampMillis: Long)
    suspend fun applyPull(batch: PullBatch)
}

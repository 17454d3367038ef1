/*
 * Runs one sync pass for field data: when the network is up, it pulls reference data, pushes each
 * due item of the local sync queue to the server in a fixed entity order, then pulls all updates.
 * SyncLocalStore holds the queue, each item's status and the last successful pull time.
 * TornerexSyncApi carries each request, and SyncClock supplies the time used for backoff and for
 * the pull-time fallback. Each step catches its own errors, so a failing pull or push does not
 * stop the rest, and the outcome is gathered into a SyncRunReport.
 */
package com.tornerex.fieldops.data.sync

import com.tornerex.fieldops.data.local.LocalSyncStatus
import com.tornerex.fieldops.data.local.SyncEntityType

class TornerexSyncEngine(
    private val localStore: SyncLocalStore,
    private val api: TornerexSyncApi,
    private val networkMonitor: NetworkMonitor,
    private val clock: SyncClock = SystemSyncClock,
) {
    /**
     * Returns Offline without touching the store when no network is reported. A failed pull counts
     * once in failed, under the event id reference_data or pull_updates, while each pushed item
     * counts under its entityId.
     */
    suspend fun syncOnce(authToken: String): SyncRunReport {
        if (!networkMonitor.isNetworkAvailable()) {
            return SyncRunReport(status = SyncRunStatus.Offline)
        }

        val events = mutableListOf<SyncRunEvent>()
        var pushedCount = 0
        var pulledCount = 0
        var failedCount = 0
        var conflictCount = 0

        try {
            // Reference data is pulled before any push and does not advance the pull time, so the
            // later full pull asks from the same starting point.
            val lastSuccessfulPullTime = localStore.lastSuccessfulPullTime()
            val pullUpdates = api.pullUpdates(authToken, lastSuccessfulPullTime, PullScope.ReferenceData)
            localStore.applyPull(pullUpdates)
            pulledCount += pullUpdates.totalRecords
        } catch (error: Throwable) {
            failedCount++
            events += SyncRunEvent("reference_data", SyncRunEventStatus.Failed, error.message ?: "Pull failed")
        }

        // Items run grouped by syncOrderFor, lower first, and by createdAt within a group; for
        // example, a Trip is pushed before a CheckIn that was created earlier.
        val dueItems = localStore.pendingSyncItems()
            .filter { item -> isDue(item, clock.nowMillis()) }
            .sortedWith(compareBy<SyncQueueRecord> { syncOrderFor(it.entityType) }.thenBy { it.createdAt })

        for (item in dueItems) {
            // Each item is marked Syncing before its push. An exception from push becomes a Failed
            // response, so the loop moves on to the next item.
            localStore.markSyncing(item.id)
            val response = runCatching { api.push(authToken, item) }
                .getOrElse { error ->
                    PushResponse.Failed(error.message ?: "Network request failed")
                }

            when (response) {
                is PushResponse.Accepted -> {
                    localStore.markSynced(item.id, response.serverReceivedTime)
                    pushedCount++
                    events += SyncRunEvent(item.entityId, SyncRunEventStatus.Synced)
                }
                is PushResponse.Duplicate -> {
                    // A duplicate is stored as synced, like an accepted push, and counts toward
                    // pushed.
                    localStore.markSynced(item.id, response.serverReceivedTime)
                    pushedCount++
                    events += SyncRunEvent(item.entityId, SyncRunEventStatus.Duplicate)
                }
                is PushResponse.Conflict -> {
                    localStore.markConflict(item.id, response.serverRecord, response.reason)
                    conflictCount++
                    events += SyncRunEvent(item.entityId, SyncRunEventStatus.Conflict, response.reason)
                }
                is PushResponse.Failed -> {
                    localStore.markFailed(item.id, response.reason)
                    failedCount++
                    events += SyncRunEvent(item.entityId, SyncRunEventStatus.Failed, response.reason)
                }
            }
        }

        try {
            val lastSuccessfulPullTime = localStore.lastSuccessfulPullTime()
            val pullRequestedAt = clock.nowMillis()
            val pullUpdates = api.pullUpdates(authToken, lastSuccessfulPullTime, PullScope.All)
            localStore.applyPull(pullUpdates)
            // The pull time advances only after the full pull has been applied without throwing. It
            // is the server's time of the pull, or without one the device's time before the request.
            localStore.setLastSuccessfulPullTime(pullUpdates.serverTime ?: pullRequestedAt)
            pulledCount += pullUpdates.totalRecords
        } catch (error: Throwable) {
            failedCount++
            events += SyncRunEvent("pull_updates", SyncRunEventStatus.Failed, error.message ?: "Pull failed")
        }

        // Any failure or conflict, in a pull or a push, makes the run Partial; only a run with
        // neither is Complete.
        return SyncRunReport(
            status = if (failedCount > 0 || conflictCount > 0) SyncRunStatus.Partial else SyncRunStatus.Complete,
            pushed = pushedCount,
            pulled = pulledCount,
            failed = failedCount,
            conflicted = conflictCount,
            events = events,
        )
    }

    // Failed items become due again only once their backoff delay has elapsed.
    private fun isDue(record: SyncQueueRecord, nowMillis: Long): Boolean {
        return when (record.status) {
            // Syncing items stay due, so an item left in that state by an earlier run is pushed
            // again; statuses not listed here are never due.
            LocalSyncStatus.Pending, LocalSyncStatus.Syncing -> true
            LocalSyncStatus.Failed -> record.updatedAt + retryDelayMillis(record.attemptCount) <= nowMillis
            else -> false
        }
    }

    // Exponential backoff, doubling per attempt up to six doublings.
    private fun retryDelayMillis(attemptCount: Int): Long {
        // With the 30_000 ms base, attempt 0 waits 30_000 ms, attempt 3 waits 240_000 ms, and 6 or
        // more wait 1_920_000 ms; negative counts act as 0.
        val capped = attemptCount.coerceIn(0, 6)
        return BASE_RETRY_DELAY_MILLIS * (1L shl capped)
    }

    /**
     * Lower numbers push first. Tenant and User share 0, so between them only createdAt decides
     * the order.
     */
    private fun syncOrderFor(entityType: SyncEntityType): Int = when (entityType) {
        SyncEntityType.Tenant -> 0
        SyncEntityType.User -> 0
        SyncEntityType.Trip -> 1
        SyncEntityType.CheckIn -> 2
        SyncEntityType.Incident -> 3
        SyncEntityType.MediaAttachment -> 4
        SyncEntityType.AuditEvent -> 5
    }

    private companion object {
        const val BASE_RETRY_DELAY_MILLIS = 30_000L
    }
}

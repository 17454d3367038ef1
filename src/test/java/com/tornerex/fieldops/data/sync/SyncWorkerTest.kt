/*
 * Runs TornerexSyncWorker directly through TestListenableWorkerBuilder against the environment's
 * stub server, with no UI involved. Each run logs in first and passes the token and base URL as
 * input data. The tests check three things: a refused record makes the worker ask for a retry and
 * leaves an audited failed row; a repeated idempotency key is accepted as a duplicate; and a
 * conflicting update takes the server's trip status. A last test builds the sync engine with a
 * clock an hour ahead and checks that a later server change is still pulled.
 */
package com.tornerex.fieldops.data.sync

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.tornerex.fieldops.AppEnvironment
import com.tornerex.fieldops.FIELD_EMAIL
import com.tornerex.fieldops.FIELD_PASSWORD
import com.tornerex.fieldops.column
import com.tornerex.fieldops.data.auth.TornerexAuthApi
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.LocalSyncStatus
import com.tornerex.fieldops.data.local.OfflineTripInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @get:Rule val environment = AppEnvironment()

    private val context: Context get() = environment.context
    private val service get() = LocalDatabaseService(environment.database)

    private fun column(sql: String, vararg args: Any?) = environment.database.column(sql, *args)

    private fun tripInput(destination: String) = OfflineTripInput(
        tenantId = "demo-tenant-local", userId = "demo-user-field", destination = destination, purpose = "Supply run",
        expectedDepartureTime = 1_000, expectedReturnTime = 2_000, travelMode = "Pickup", emergencyContact = "Safety Desk",
        checkInIntervalMinutes = 60, routeNotes = "Main road",
    )

    /**
     * Logs in under organisation code TRAVODEMO; getOrThrow fails the test at once if login fails.
     */
    private fun token() = runBlocking {
        TornerexAuthApi(environment.server.baseUrl).login("TRAVODEMO", FIELD_EMAIL, FIELD_PASSWORD).getOrThrow().accessToken
    }

    /**
     * Every call logs in again and builds a fresh worker, and doWork runs to completion inside
     * runBlocking.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking {
        val token = token()
        TestListenableWorkerBuilder<TornerexSyncWorker>(context)
            .setInputData(workDataOf(
                TornerexSyncWorker.INPUT_AUTH_TOKEN to token,
                TornerexSyncWorker.INPUT_API_BASE_URL to environment.server.baseUrl,
            ))
            .build()
            .doWork()
    }

    @Test fun workerRetriesWhenTheServerRefusesARecordAndSucceedsAfterACompleteRun() {
        // An empty destination is a required field that the server refuses, which is what makes
        // this push fail.
        val refused = runBlocking { service.createTripOffline(tripInput(destination = "")) }

        // A single refused item is enough for the worker to return retry rather than success or
        // failure.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
        val row = runBlocking { environment.database.syncQueueDao().listByStatuses(listOf("failed")) }.single()
        assertEquals(refused.id, row.entityId)
        // One run gives one attempt, and the server's refusal message is kept as the row's last
        // error.
        assertEquals(1, row.attemptCount)
        assertEquals("destination is required", row.lastError)
        assertEquals(1, column("SELECT id FROM audit_events WHERE action = 'local_sync_item_failed' AND entityId = ?", refused.id).size)

        // The failed row waits out its backoff, so the next run pushes only the new trip.
        runBlocking { service.createTripOffline(tripInput(destination = "Gwagwalada depot")) }
        // The run succeeds even though the earlier row is still failed, and the server holds one
        // trip because the refused one was never stored.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(1, environment.server.records["/trips"]?.size)
    }

    @Test fun repeatedKeyIsDuplicateAndConflictingTripTakesTheServerStatus() {
        val trip = runBlocking { service.createTripOffline(tripInput(destination = "Gwagwalada depot")) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        val created = runBlocking { environment.database.syncQueueDao().listByStatuses(listOf("synced")) }.single { it.entityType == "trip" }

        // Resets the synced create row to Pending with zero attempts and no error, so the next run
        // pushes the same idempotency key again.
        runBlocking { environment.database.syncQueueDao().updateStatus(created.id, LocalSyncStatus.Pending, 0, null) }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The repeated key is answered as a duplicate and the row is marked Synced rather than
        // failed, while the server still keeps only one trip.
        assertEquals(LocalSyncStatus.Synced, runBlocking { environment.database.syncQueueDao().findById(created.id) }!!.status)
        assertEquals(1, environment.server.records["/trips"]?.size)

        runBlocking {
            // Writes the local trip back as "draft" so that it differs from the server's
            // "submitted".
            environment.database.tripDao().insert(trip.copy(status = "draft"))
            // The new row carries the same client id under a new update key, so the server finds
            // that id already stored and answers 409 with its record.
            environment.database.syncQueueDao().insert(created.copy(id = "update-row", operation = "update", idempotencyKey = "trip:${trip.id}:update", status = LocalSyncStatus.Pending))
        }
        assertEquals(ListenableWorker.Result.success(), runWorker())
        // The 409 is treated as a conflict rather than a failure, and the run still counts as
        // success.
        assertEquals(LocalSyncStatus.Conflict, runBlocking { environment.database.syncQueueDao().findById("update-row") }!!.status)
        // The local trip takes the server's status "submitted" in place of its local "draft".
        assertEquals(listOf("submitted"), column("SELECT status FROM trips WHERE id = ?", trip.id))
        assertEquals(1, column("SELECT id FROM audit_events WHERE action = 'local_sync_conflict_marked'").size)
    }

    @Test fun aDeviceClockAheadOfTheServerStillPullsTheNextServerChange() {
        val trip = runBlocking { service.createTripOffline(tripInput(destination = "Gwagwalada depot")) }
        val engine = TornerexSyncEngine(
            RoomSyncLocalStore(environment.database), HttpTornerexSyncApi(environment.server.baseUrl), { true },
            clock = { System.currentTimeMillis() + 3_600_000 },
        )
        val token = token()
        runBlocking { engine.syncOnce(token) }

        // The pause makes the edited record's updatedAt later than the server time of the first
        // pull, since the stub's filter is a strict comparison.
        Thread.sleep(5)
        // Editing the server's stored record directly stands for a change made on the server
        // between the two syncs.
        environment.server.records.getValue("/trips").single().put("status", "approved").put("updatedAt", System.currentTimeMillis())
        runBlocking { engine.syncOnce(token) }
        assertEquals(listOf("approved"), column("SELECT status FROM trips WHERE id = ?", trip.id))
    }
}

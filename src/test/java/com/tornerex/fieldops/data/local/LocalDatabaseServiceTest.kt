/*
 * Checks LocalDatabaseService against an in-memory Room database that each test instance builds
 * for itself. The checks cover several paths: each offline create stores its entity, a pending
 * sync-queue row and an audit event; media files are written to disk and then recorded; a failed
 * item can be retried back to pending; a synced item leaves the visible list; and seeding twice
 * gives the same result as seeding once. Assertions read tables back through plain SQL so stored
 * columns are checked directly.
 */
package com.tornerex.fieldops.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.tornerex.fieldops.column
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseServiceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Room rejects queries on the main thread unless this is allowed, and these tests call the
     * DAOs from runBlocking on the test thread.
     */
    private val database = Room.inMemoryDatabaseBuilder(context, TornerexLocalDatabase::class.java)
        .allowMainThreadQueries()
        .build()
    private val service = LocalDatabaseService(database)

    /**
     * JUnit creates a new instance of this class for each test, so every test starts with an empty
     * database, and this closes that database afterwards.
     */
    @After fun close() = database.close()

    /**
     * Returns one column of a query's rows, and the expected values here are strings: the integer
     * battery level 80 is compared as "80".
     */
    private fun column(sql: String, vararg args: Any?) = database.column(sql, *args)

    /**
     * Departure at 1,000 comes before return at 2,000. The 30-minute check-in interval is what the
     * first test expects to see stored as the contact plan "Check in every 30 minutes".
     */
    private fun tripInput(destination: String = "Kuje Outreach Site") = OfflineTripInput(
        tenantId = "t1", userId = "u1", destination = destination, purpose = "Outreach",
        expectedDepartureTime = 1_000, expectedReturnTime = 2_000, travelMode = "Vehicle",
        emergencyContact = "Safety Desk", checkInIntervalMinutes = 30, routeNotes = "Main road",
    )

    @Test fun tripCheckInAndIncidentAreEachSavedWithQueueRowAndAuditEvent() = runBlocking {
        val trip = service.createTripOffline(tripInput())
        val checkIn = service.createCheckInOffline(
            OfflineCheckInInput(tenantId = "t1", tripId = trip.id, userId = "u1", status = "safe", batteryLevelPercent = 80)
        )
        val incident = service.createIncidentOffline(
            OfflineIncidentInput(tenantId = "t1", tripId = trip.id, userId = "u1", type = "road", severity = "high", description = "Bridge out")
        )

        // A trip created offline is stored as "submitted", not as a draft.
        assertEquals("submitted", database.tripDao().listByTenant("t1").single().status)
        assertEquals(listOf("Check in every 30 minutes"), column("SELECT contactPlan FROM trips"))
        assertEquals(listOf("80"), column("SELECT batteryLevelPercent FROM check_ins WHERE id = ?", checkIn.id))
        assertEquals(listOf("u1"), column("SELECT reportedByUserId FROM incidents WHERE id = ?", incident.id))

        val queued = service.listPendingSyncItems()
        // Each entity type gets exactly one queue row, and its idempotency key is built as type,
        // id and operation, for example "check_in:<check-in id>:create".
        for ((type, id) in listOf("trip" to trip.id, "check_in" to checkIn.id, "incident" to incident.id)) {
            val row = queued.single { it.entityType == type }
            assertEquals("$type:$id:create", row.idempotencyKey)
            assertEquals(LocalSyncStatus.Pending, row.status)
        }
        // Each of the three creates also queues its own audit event, so there are three
        // audit_event rows beside the three entity rows.
        assertEquals(3, queued.count { it.entityType == "audit_event" })
        // ORDER BY action sorts these alphabetically, not in the order they were created.
        assertEquals(
            listOf("local_check_in_created", "local_incident_created", "local_trip_created"),
            column("SELECT action FROM audit_events ORDER BY action"),
        )
        assertEquals(listOf("pending", "pending", "pending"), column("SELECT syncStatus FROM audit_events"))
    }

    /**
     * MediaLocalFileStore writes real files, so the recorded size must equal the length of the
     * file on disk.
     */
    @Test fun mediaIsAttachedWithItsFileOnDisk() = runBlocking {
        val store = MediaLocalFileStore(context)
        val photo = store.createLocalIncidentPhoto("incident-1")
        val voiceNote = store.createLocalIncidentVoiceNote("incident-1")

        for ((file, type) in listOf(photo to MediaType.Photo, voiceNote to MediaType.Audio)) {
            assertTrue(File(file.path).exists())
            assertEquals(File(file.path).length(), file.sizeBytes)
            val media = service.attachPhotoAudioMetadata(
                MediaAttachmentInput("t1", MediaOwnerType.Incident, "incident-1", type, file.path, file.mimeType, file.sizeBytes)
            )
            assertEquals(listOf(file.path), column("SELECT localFilePath FROM media_attachments WHERE id = ?", media.id))
        }
        assertEquals("image/jpeg", photo.mimeType)
        assertEquals("audio/wav", voiceNote.mimeType)
        // Media types are stored as lowercase strings, and ORDER BY puts "audio" before "photo".
        assertEquals(listOf("audio", "photo"), column("SELECT mediaType FROM media_attachments ORDER BY mediaType"))
        // Each attach call queues one media_attachment row, which gives two here.
        assertEquals(2, service.listPendingSyncItems().count { it.entityType == "media_attachment" })
    }

    @Test fun failedItemIsAuditedAndRetryPutsRowAndEntityBackToPending() = runBlocking {
        val trip = service.createTripOffline(tripInput())
        val item = service.listPendingSyncItems().single { it.entityType == "trip" }

        // One call changes three places: the queue row becomes Failed, the trip's syncStatus
        // becomes "failed", and an audit event stores the error as JSON metadata.
        service.markItemAsFailed(item.id, "Server rejected record")
        assertEquals(LocalSyncStatus.Failed, database.syncQueueDao().findById(item.id)!!.status)
        assertEquals("failed", column("SELECT syncStatus FROM trips").single())
        assertEquals(
            listOf("""{"error":"Server rejected record"}"""),
            column("SELECT metadataJson FROM audit_events WHERE action = 'local_sync_item_failed' AND entityId = ?", trip.id),
        )

        // The return value is the number of rows put back to pending, which is 1 because only the
        // trip row had failed.
        assertEquals(1, service.retryFailedSync())
        val retried = database.syncQueueDao().findById(item.id)!!
        assertEquals(LocalSyncStatus.Pending, retried.status)
        // Retrying clears the stored error as well as the status.
        assertEquals(null, retried.lastError)
        assertEquals("pending", column("SELECT syncStatus FROM trips").single())
        assertTrue(service.listPendingSyncItems().any { it.id == item.id })
    }

    @Test fun syncedItemLeavesTheVisibleList() = runBlocking {
        service.createTripOffline(tripInput())
        val item = service.listPendingSyncItems().single { it.entityType == "trip" }

        // After this call the row no longer appears in listVisibleSyncItems, and the trip's own
        // syncStatus also changes.
        service.markItemAsSynced(item.id)

        assertTrue(service.listVisibleSyncItems().none { it.id == item.id })
        assertEquals("synced", column("SELECT syncStatus FROM trips").single())
    }

    @Test fun seederRunTwiceLeavesOneDemoTenantWithItsRouteInOrder() = runBlocking {
        val seeder = SampleLocalDataSeeder(database)
        // The second call must add nothing, so each count below is what one seeding produces.
        seeder.seedIfEmpty()
        seeder.seedIfEmpty()

        assertEquals(listOf("TRAVODEMO"), column("SELECT code FROM tenants"))
        assertEquals("Lena Harwick", database.userDao().listByTenant("demo-tenant-local").single().name)
        assertEquals(2, database.emergencyContactDao().listByTenant("demo-tenant-local").size)
        // Waypoints come back in sequence order 1, 2.
        assertEquals(listOf(1, 2), database.routeWaypointDao().listByTrip("demo-trip-local").map { it.sequenceNumber })
        // The seeder also makes the demo tenant the active one.
        assertEquals("demo-tenant-local", database.appSettingsDao().get("active_tenant_id")!!.value)
    }
}

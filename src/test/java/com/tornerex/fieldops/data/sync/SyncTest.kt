/*
 * Drives the full app under Robolectric, with MainActivity running against AppEnvironment's
 * database and stub server. The first test signs in and creates an incident with a photo offline.
 * It then taps Sync now through the UI and checks what the server received, what came back from
 * the pull, and the message shown once the network is removed. The second test checks that signing
 * in keeps the same unique periodic sync work rather than replacing it.
 */
package com.tornerex.fieldops.data.sync

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tornerex.fieldops.AppEnvironment
import com.tornerex.fieldops.FIELD_EMAIL
import com.tornerex.fieldops.FIELD_PASSWORD
import com.tornerex.fieldops.MainActivity
import com.tornerex.fieldops.column
import com.tornerex.fieldops.click
import com.tornerex.fieldops.data.local.LocalDatabaseService
import com.tornerex.fieldops.data.local.MediaAttachmentInput
import com.tornerex.fieldops.data.local.MediaLocalFileStore
import com.tornerex.fieldops.data.local.MediaOwnerType
import com.tornerex.fieldops.data.local.MediaType
import com.tornerex.fieldops.data.local.OfflineIncidentInput
import com.tornerex.fieldops.signIn
import com.tornerex.fieldops.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val environment = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs first, so the environment exists before the activity launches and is
     * torn down only after it closes.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(environment).around(rule)

    private val context: Context get() = environment.context
    /**
     * Each read builds a new LocalDatabaseService over the environment's database, so the service
     * holds no state between uses.
     */
    private val service get() = LocalDatabaseService(environment.database)

    private fun column(sql: String, vararg args: Any?) = environment.database.column(sql, *args)

    @Test fun syncNowPushesTheQueueAppliesThePullAndReportsOffline() {
        rule.signIn(FIELD_EMAIL, FIELD_PASSWORD)
        rule.waitForText("Lena Harwick")
        // The service calls suspend, so they run inside runBlocking, which returns the photo file
        // for the byte comparison below.
        val photo = runBlocking {
            val incident = service.createIncidentOffline(
                OfflineIncidentInput("demo-tenant-local", "demo-trip-local", "demo-user-field", "road", "high", "Bridge out")
            )
            MediaLocalFileStore(context).createLocalIncidentPhoto(incident.id).also {
                service.attachPhotoAudioMetadata(
                    MediaAttachmentInput("demo-tenant-local", MediaOwnerType.Incident, incident.id, MediaType.Photo, it.path, it.mimeType, it.sizeBytes)
                )
            }
        }
        // Nothing has reached the server before the tap, so every record checked below came from
        // Sync now.
        assertTrue(environment.server.records.isEmpty())

        rule.click("Sync status")
        rule.click("Sync now")
        rule.waitForText("Sync complete. Your records are backed up.")

        val records = environment.server.records
        // The path is passed as the assertion message, so a failure names the endpoint whose count
        // was not exactly one.
        for (path in listOf("/trips", "/check-ins", "/incidents", "/media/complete")) assertEquals(path, 1, records[path]?.size)
        // The only uploaded object must hold exactly the bytes of the local photo file.
        assertArrayEquals(File(photo.path).readBytes(), environment.server.objects.values.single())
        assertEquals(listOf("synced"), column("SELECT DISTINCT status FROM sync_queue"))
        // The server's received time in milliseconds is stored on the synced incident, and both
        // sides are compared as strings.
        assertEquals(
            records.getValue("/incidents").single().getLong("server_received_time").toString(),
            column("SELECT serverReceivedTime FROM incidents WHERE syncStatus = 'synced'").single(),
        )
        assertTrue(rule.onAllNodesWithText("Waiting for stronger network").fetchSemanticsNodes().isEmpty())
        // These contacts arrive through the pull's reference data.
        assertEquals(
            listOf("contact-safety-desk", "contact-supervisor"),
            column("SELECT id FROM emergency_contacts WHERE tenantId = 'demo-tenant-local' ORDER BY id"),
        )
        // A successful pull records its time as one app setting.
        assertEquals(1, column("SELECT value FROM app_settings WHERE key = 'sync_last_successful_pull_time'").size)

        // With no active network info the shadow reports no connection, so the next Sync now shows
        // the offline message instead of syncing.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        rule.click("Sync now")
        rule.waitForText("No network yet. Your records are still saved on this phone.")
    }

    @Test fun appKeepsOneUniquePeriodicSyncAcrossSignIn() {
        val workManager = WorkManager.getInstance(context)
        rule.waitForText("Welcome to Tornerex")
        // single() also asserts that exactly one work entry exists under the unique name.
        val before = workManager.getWorkInfosForUniqueWork(TornerexSyncWorker.WORK_NAME).get().single()

        rule.signIn(FIELD_EMAIL, FIELD_PASSWORD)
        rule.waitForText("Lena Harwick")
        val after = workManager.getWorkInfosForUniqueWork(TornerexSyncWorker.WORK_NAME).get().single()
        // An unchanged id shows that sign-in kept the existing work rather than enqueuing a
        // replacement.
        assertEquals(before.id, after.id)
        assertEquals(WorkInfo.State.ENQUEUED, after.state)
    }
}

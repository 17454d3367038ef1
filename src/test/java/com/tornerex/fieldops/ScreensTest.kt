/*
 * Walks through each screen reached from home, getting there by joining an organisation rather
 * than signing in. It checks navigation by both the on-screen Back control and system back. It
 * also checks trip request validation and offline saving, the two-step check-in and its stored
 * delay reason, and the SMS check-in intent with its no-app toast. Finally, it checks an incident
 * that stores a photo and a voice note on disk.
 */
package com.tornerex.fieldops

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val environment = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(environment).around(rule)

    /**
     * Joins without typing anything and waits until home shows. Every test except the first starts
     * from here.
     */
    private fun openHome() {
        rule.waitForText("Welcome to Tornerex")
        rule.click("Join an organisation")
        rule.click("Join and continue")
        rule.waitForText("Open active trip")
    }

    /**
     * The title bar's Back, matched on the exact text, so buttons such as "Back to sign in" do not
     * match.
     */
    private fun backControl() = rule.onNode(hasText("Back") and hasClickAction()).performClick()

    /**
     * Goes through the activity's back dispatcher on the UI thread, the same path the phone's back
     * key takes.
     */
    private fun systemBack() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    private fun column(sql: String) = environment.database.column(sql)

    /**
     * True only when no node contains the text, even as part of a longer string.
     */
    private fun gone(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()

    /**
     * Back to sign in leaves the join screen, and joining again afterwards still reaches home.
     */
    @Test fun joinOrganisationOpensHomeAndBackReturnsToLogin() {
        rule.waitForText("Welcome to Tornerex")
        rule.click("Join an organisation")
        rule.waitForText("Use the code from your supervisor")
        rule.click("Back to sign in")
        rule.waitForText("Welcome to Tornerex")

        openHome()
        rule.waitForText("Jane Sample")
    }

    /**
     * Alternates the Back control and system back between screens to show both paths return home.
     * Log out then ends at the welcome screen.
     */
    @Test fun homeOpensEveryScreenAndLogOutReturnsToLogin() {
        openHome()
        rule.click("Open active trip")
        rule.waitForText("Departed office")
        backControl()
        rule.click("Emergency contacts")
        rule.waitForText("24/7 escalation line")
        systemBack()
        rule.click("Sync status")
        rule.waitForText("Waiting for stronger network")
        backControl()
        rule.click("Settings")
        rule.waitForText("Staff code FLD001")
        rule.click("Log out")
        rule.waitForText("Welcome to Tornerex")
    }

    /**
     * An empty request is refused with a message naming the three required fields. A complete one
     * is stored in the trips table and shown as waiting for network. After going back, its
     * submitted status appears.
     */
    @Test fun tripRequestNeedsItsFieldsThenBecomesTheActiveTrip() {
        openHome()
        rule.click("Request trip")
        rule.click("Save request offline")
        rule.waitForText("Please add destination, purpose, and travel mode before saving.")

        rule.type("Destination", "Gwagwalada depot")
        rule.type("Purpose", "Supply run")
        rule.type("Vehicle or travel mode", "Pickup truck")
        rule.click("Save request offline")
        rule.waitForText("Gwagwalada depot - waiting for network")
        rule.waitForText("Sync status")
        assertEquals(listOf("Gwagwalada depot"), column("SELECT destination FROM trips WHERE destination = 'Gwagwalada depot'"))

        systemBack()
        rule.waitForText("Submitted - waiting for approval")
    }

    /**
     * The overdue reminder shows before the check-in. Saving first shows a summary, and only
     * Confirm stores the check-in and clears the reminder.
     */
    @Test fun checkInIsSavedAfterTheSummaryAndClearsTheOverdueReminder() {
        openHome()
        rule.waitForText("Check-in overdue")
        rule.click("Check in")
        rule.click("Delayed")
        rule.click("Road")
        rule.type("Optional note", "Flooded junction")
        rule.click("Save check-in")
        rule.waitForText("Delay reason: Road")
        rule.click("Confirm check-in")

        rule.waitForText("Just now - Delayed")
        rule.waitForText("Road - Flooded junction")
        assertTrue(gone("Check-in overdue"))
        // The stored reason is the lowercase "road" even though the chip reads "Road". The query
        // selects only check-ins saved as delayed.
        assertEquals(listOf("road"), column("SELECT delayReason FROM check_ins WHERE status = 'delayed'"))
        systemBack()
        rule.waitForText("Open active trip")
    }

    /**
     * The SMS body starts with fixed header lines followed by the time, which varies. That is why
     * only the prefix is compared.
     */
    @Test fun smsCheckInStartsAnSmsAppWithTheComposedText() {
        openHome()
        rule.click("Check in")
        rule.click("Send SMS check-in")

        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("smsto:", intent.data.toString())
        assertTrue(
            intent.getStringExtra("sms_body")!!
                .startsWith("TORNEREX CHECKIN\nORG: ACME\nUSER: FLD001\nTRIP: TRIP-2401\nSTATUS: SAFE\nTIME: ")
        )

        // checkActivities(true) makes the shadow application refuse intents that no activity
        // handles. So the second send shows the no-SMS toast, and the check-in form stays open.
        shadowOf(rule.activity.application).checkActivities(true)
        rule.click("Send SMS check-in")
        assertEquals("No SMS app is available on this phone.", ShadowToast.getTextOfLatestToast())
        rule.waitForText("Save check-in")
    }

    @Test fun incidentWithPhotoAndVoiceNoteStoresBothFilesAndQueuesThem() {
        openHome()
        rule.click("Report incident")
        rule.type("Incident type", "Road blocked")
        rule.type("What happened?", "Fallen tree across the road")
        // The first two toggles are taken to be the photo and voice-note switches, and each must
        // read as on after its click.
        rule.onAllNodes(isToggleable()).apply {
            for (index in 0..1) get(index).performScrollTo().performClick().assertIsOn()
        }
        rule.click("Save incident offline")

        rule.waitForText("Incident voice note")
        rule.waitForText("Incident photo")
        rule.waitForText("Road blocked - waiting for network")
        // Exactly two attachment rows are expected, and each stored path must point to a file with
        // at least one byte.
        val paths = column("SELECT localFilePath FROM media_attachments")
        assertEquals(2, paths.size)
        assertTrue(paths.all { File(it!!).length() > 0 })
    }

    /**
     * Back steps through history in order. Cancel returns from check-in to the trip, system back
     * then reaches home, and the Back control on Settings also returns home.
     */
    @Test fun backReturnsThroughTheScreenHistory() {
        openHome()
        rule.click("Open active trip")
        rule.click("Check in")
        rule.click("Cancel")
        rule.waitForText("Departed office")
        systemBack()
        rule.waitForText("Open active trip")
        rule.click("Settings")
        backControl()
        rule.waitForText("Open active trip")
    }
}

/*
 * Checks the launch path. The splash logo and name appear first, then the sign-in screen, and by
 * then the local database holds the expected trip.
 */
package com.tornerex.fieldops

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val environment = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * environment is the outer rule, so the server, WorkManager and fresh database are in place
     * before the activity launches. They are torn down only after the activity has closed.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(environment).around(rule)

    @Test fun splashShowsLogoThenLoginWithDemoDataSeeded() {
        // Stopping the clock's auto-advance holds the splash on screen long enough to assert it.
        // Turning auto-advance back on lets the app move on to sign-in.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Tornerex logo").assertIsDisplayed()
        rule.onNodeWithText("Tornerex").assertIsDisplayed()
        rule.mainClock.autoAdvance = true

        rule.waitForText("Welcome to Tornerex")
        // runBlocking is needed because the DAO call suspends. The assertion expects seeding to
        // have written a trip with this id under this tenant.
        val trips = runBlocking { environment.database.tripDao().listByTenant("demo-tenant-local") }
        assertEquals(true, trips.any { it.id == "demo-trip-local" })
    }
}

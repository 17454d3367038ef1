/*
 * Drives sign-in end to end against the server started by AppEnvironment. It covers a normal
 * sign-in that reaches home with the server's profile, a temporary password that must be changed
 * before home, and sign-in failures that each show their own message. Every test starts from a
 * fresh app and an empty database.
 */
package com.tornerex.fieldops

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    private val environment = AppEnvironment()
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(environment).around(rule)

    /**
     * Unlike type, which adds text, this replaces the field's contents, so a retry does not append
     * to the earlier entry.
     */
    private fun replace(label: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    @Test fun signInOpensHomeWithTheProfileFromTheServer() {
        rule.signIn(FIELD_EMAIL, FIELD_PASSWORD)

        rule.waitForText("Lena Harwick")
        rule.waitForText("Field Staff - TRAVODEMO")
        rule.waitForText("Staff code FLD001 - Organisation TRAVODEMO")
    }

    /**
     * Each click shows only the first problem still present, in this order: an empty temporary
     * password, a new password under 8 characters, a mismatched confirmation, then a temporary
     * password that is not accepted.
     */
    @Test fun temporaryPasswordMustBeChangedBeforeHome() {
        rule.signIn("new.starter@demo-org.example", "Temp1234")
        rule.waitForText("Your organisation issued a temporary password. Change it now to continue.")

        rule.click("Change password and continue")
        rule.waitForText("Enter your temporary password.")
        rule.type("Temporary password", "Wrong-temp")
        rule.type("New password", "short")
        rule.click("Change password and continue")
        rule.waitForText("Use at least 8 characters for the new password.")
        replace("New password", "Field-2027")
        rule.type("Confirm new password", "Field-2028")
        rule.click("Change password and continue")
        rule.waitForText("The new passwords do not match.")

        replace("Confirm new password", "Field-2027")
        rule.click("Change password and continue")
        rule.waitForText("Temporary password was not accepted. Check it carefully or ask your admin to reset it.")

        // With the right temporary password and matching new passwords, the change goes through
        // and home opens for that user.
        replace("Temporary password", "Temp1234")
        rule.click("Change password and continue")
        rule.waitForText("Omar Quist")
        rule.waitForText("Open active trip")
    }

    @Test fun signInFailuresShowTheirMessages() {
        rule.signIn(FIELD_EMAIL, "not-the-password")
        rule.waitForText("Sign in failed. Check the organisation code, email, and password.")

        replace("Organisation code", "NOSUCHORG")
        replace("Password", FIELD_PASSWORD)
        rule.click("Sign in")
        rule.waitForText("Organisation code was not recognised. Check the code from your supervisor or admin.")

        // Stopping the server makes the next attempt fail at the network level. That shows the
        // unreachable message, not a credentials message.
        environment.server.stop()
        replace("Organisation code", "TRAVODEMO")
        rule.click("Sign in")
        rule.waitForText("Could not reach Tornerex. Check your network")
    }
}

package com.tornerex.fieldops

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.tornerex.fieldops.data.local.TornerexLocalDatabase
import com.tornerex.stub.TornerexStubServer
import org.junit.rules.ExternalResource

/**
 * Before the app starts: the stand-in server on a free loopback port with the app's server
 * setting pointed at it, a test WorkManager, and a fresh database (Robolectric keeps the
 * database singleton's class loader across tests).
 */
class AppEnvironment : ExternalResource() {
    lateinit var server: TornerexStubServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        server = TornerexStubServer.start()
        System.setProperty("tornerex.apiBaseUrl", server.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        resetDatabase()
    }

    override fun after() {
        server.stop()
        System.clearProperty("tornerex.apiBaseUrl")
        resetDatabase()
    }

    val database: TornerexLocalDatabase get() = TornerexLocalDatabase.getInstance(context)

    private fun resetDatabase() {
        val field = TornerexLocalDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as TornerexLocalDatabase?)?.close()
        field.set(null, null)
    }
}

/** The first column of each row the query returns. */
fun TornerexLocalDatabase.column(sql: String, vararg args: Any?): List<String?> =
    query(sql, args).use { cursor -> List(cursor.count) { cursor.moveToNext(); cursor.getString(0) } }

fun ComposeTestRule.waitForText(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.button(text: String): SemanticsNodeInteraction =
    onNode(hasText(text) and hasClickAction()).performScrollTo()

fun ComposeTestRule.click(text: String) {
    button(text).performClick()
}

fun ComposeTestRule.type(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
}

/** From launch: past the Splash to Login, then signs in as the given user of the stand-in's data. */
fun ComposeTestRule.signIn(email: String, password: String, organisationCode: String = "TRAVODEMO") {
    waitForText("Welcome to Tornerex")
    type("Organisation code", organisationCode)
    type("Email", email)
    type("Password", password)
    click("Sign in")
}

const val FIELD_EMAIL = "field@demo-org.example"
const val FIELD_PASSWORD = "FieldPass2026"

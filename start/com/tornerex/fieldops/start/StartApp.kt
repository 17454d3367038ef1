// Starts the app for a person to look at: MainActivity under Robolectric (the Android host here),
// with the stand-in Tornerex server from stubs/ on loopback and the app's server setting pointed
// at it. It waits for the screen after the Splash, writes a PNG of it and prints where.
// Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.tornerex.fieldops.start

import android.graphics.Bitmap
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.drawToBitmap
import androidx.startup.InitializationProvider
import com.tornerex.fieldops.MainActivity
import com.tornerex.stub.TornerexStubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    private val server = object : ExternalResource() {
        lateinit var stub: TornerexStubServer
        override fun before() {
            stub = TornerexStubServer.start()
            System.setProperty("tornerex.apiBaseUrl", stub.baseUrl)
            println("Tornerex stand-in server on ${stub.baseUrl}")
            // Android starts the manifest's providers before the app; Robolectric leaves that to us.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.tornerex.fieldops.androidx-startup")
        }
        override fun after() = stub.stop()
    }
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(app)

    @Test fun start() {
        app.waitUntil(10_000) { app.onAllNodes(hasText("Welcome to Tornerex")).fetchSemanticsNodes().isNotEmpty() }
        var bitmap: Bitmap? = null
        app.runOnUiThread { bitmap = app.activity.window.decorView.drawToBitmap() }
        val file = File("target/start-screen.png").absoluteFile
        file.outputStream().use { bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's screen is in $file")
    }
}

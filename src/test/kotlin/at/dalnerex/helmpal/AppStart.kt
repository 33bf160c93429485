/*
 * Runs the app once and records what it shows. start() launches the app, dumps the first screen
 * and returns early when no login property is set. Otherwise it grants location, logs in, creates
 * the requested GPS service, sends one fix and dumps the Boot tab. show() waits for idle and
 * prints every node that has text. It then draws the activity's decor view into a bitmap and
 * writes it out as a PNG.
 */
package at.dalnerex.helmpal

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine (README): serves the server stand-in, launches MainActivity under
 * Robolectric as Android would, prints the texts on the screen and saves a picture of it in target/.
 * With -Dlogin=name:password it then logs in as that user and a simulated GPS fix follows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {

    @Test fun start() {
        launch()
        show("start")
        val (name, password) = System.getProperty("login")?.split(":") ?: return
        // The permission is granted before login, so the app asks to start GpsService right after
        // logging in, and startRequestedGpsService then creates it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        typeLogin(name, password)
        waitForText("GPS wird gesucht...")
        startRequestedGpsService()
        fix(48.2082, 16.3738)
        waitForText("GPS aktiv")
        compose.waitUntil(5_000) { server.fixes.isNotEmpty() }
        println("The server stand-in received: ${server.fixes}")
        show("boot")
    }

    private fun show(name: String) {
        compose.waitForIdle()
        println("== Screen: $name ==")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { println(it.config[SemanticsProperties.Text].joinToString()) }
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // NATIVE graphics mode makes the draw produce real pixels. The target directory must
            // exist, or opening the file throws.
            File("target/screen-$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

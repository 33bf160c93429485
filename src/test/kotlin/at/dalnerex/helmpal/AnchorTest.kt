/*
 * Drives the anchor feature from start to finish. Each test opens a logged-in Boot tab, feeds
 * fixes through fix() and taps through the anchor dialog. It then checks three things: the texts
 * on screen, the sessions the test server holds for skipper, and the markers on the MapView.
 */
package at.dalnerex.helmpal

import android.content.Context
import android.os.Vibrator
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AnchorTest : AppTestBase() {

    /**
     * Pairs the (lat, lng) of each GeoJSON point source with the circle-color of each layer, in
     * the order the style keeps them. A source that is not a GeoJsonSource holding a Point fails
     * the cast.
     */
    private fun markers() = map().style!!.let { style ->
        style.sources.values.map { (it as GeoJsonSource).geometry as Point }.map { it.latitude() to it.longitude() } to
            style.layers.values.map { it.properties["circle-color"] }
    }

    @Test fun setAnchorWithTheChosenRadius() {
        launchLoggedIn()
        compose.onNodeWithText("Anker setzen").performClick()
        // With no fix yet, the button only shows a toast and opens no dialog.
        assertEquals("GPS-Position erforderlich", ShadowToast.getTextOfLatestToast())
        fix(47.07, 15.44)
        compose.onNodeWithText("Anker setzen").performClick()
        compose.onNodeWithText("Radius: 50m").assertExists()
        // Five taps take the radius from 50 to 10, and fifty more stop at 500. One step down then
        // gives 490, which shows a step of 10 and is the radius the server must receive.
        repeat(5) { compose.onNodeWithContentDescription("Radius verkleinern").performClick() }
        compose.onNodeWithText("Radius: 10m").assertExists()
        repeat(50) { compose.onNodeWithContentDescription("Radius vergrößern").performClick() }
        compose.onNodeWithText("Radius: 500m").assertExists()
        compose.onNodeWithContentDescription("Radius verkleinern").performClick()
        compose.onNodeWithText("📍 Hier Anker setzen").performClick()
        // The session is created asynchronously, so the test polls the server before reading it.
        compose.waitUntil(5_000) { server.openSessions("skipper").isNotEmpty() }
        val session = server.openSessions("skipper").single()
        assertEquals(Triple(47.07, 15.44, 490), Triple(session.lat, session.lng, session.radius))

        compose.onNodeWithText("Anker setzen").performClick()
        waitForText("47.0700, 15.4400")
        // Reopening lists the saved anchor with four decimals and one marker in the first color.
        assertEquals(listOf(47.07 to 15.44) to listOf("#79A342"), markers())
    }

    @Test fun liftingTheFirstAnchorKeepsOnlyTheSecond() {
        anchorsOnServer(Triple(47.07, 15.44, 50), Triple(47.1, 15.5, 80))
        launchLoggedIn()
        fix(47.07, 15.44)
        compose.onNodeWithText("Anker setzen").performClick()
        waitForText("47.1000, 15.5000")
        // Anchors are listed and colored in creation order: the first is green, the second orange.
        assertEquals(listOf(47.07 to 15.44, 47.1 to 15.5) to listOf("#79A342", "#F97316"), markers())

        // Index 0 is the first-created anchor, at 47.07, 15.44.
        compose.onAllNodesWithText("Anker lüften")[0].performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("47.0700, 15.4400").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("47.1000, 15.5000").assertExists()
        assertEquals(listOf(80), server.openSessions("skipper").map { it.radius })
        assertEquals(listOf(47.1 to 15.5) to listOf("#79A342"), markers())
    }

    @Test fun driftRaisesTheAlarmUntilTheCaptainDismissesIt() {
        anchorsOnServer(Triple(47.07, 15.44, 50))
        launchLoggedIn()
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val bootMap = mapView()
        compose.onNodeWithText("Alarm").performClick()
        // Switching to the Alarm tab must show up as a second socket on the server before the test
        // goes on.
        compose.waitUntil(5_000) { server.socketsOpened.get() == 2 }
        compose.waitForIdle()
        val alarmMap = mapView()
        // Only the visible tab's map is started; the Boot map is destroyed, not just stopped.
        assertTrue(alarmMap.started && !bootMap.started && bootMap.destroyed)
        // 0.01 degrees of latitude is about 1.1 km, far outside the 50 m radius.
        fix(47.08, 15.44)
        waitForText("ALARM AKTIV")
        compose.onNodeWithText("vom Anker entfernt (Radius 50 m)", substring = true).assertExists()
        assertEquals(LatLng(47.08, 15.44), map().cameraPosition.target)
        assertTrue(vibrator.isVibrating)

        compose.onNodeWithText("Alarm erfordert Captain").performClick()
        compose.onNodeWithText("ALARM AKTIV").assertDoesNotExist()
        assertFalse(vibrator.isVibrating)

        // The dismissal does not hold: the next fix that is still outside the radius raises the
        // alarm again.
        fix(47.09, 15.44)
        waitForText("ALARM AKTIV")
        assertTrue(vibrator.isVibrating)
        // Leaving the tab silences the alarm and swaps the maps back.
        compose.onNodeWithText("Boot").performClick()
        compose.waitForIdle()
        assertFalse(vibrator.isVibrating)
        assertTrue(mapView().started && !alarmMap.started && alarmMap.destroyed)
    }
}

package at.dalnerex.helmpal

import android.app.Notification
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import at.dalnerex.helmpal.data.prefs.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GpsTest : AppTestBase() {

    @Test fun serviceShowsItsNotificationAndThePillTurnsActiveOnAFix() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        savedLogin()
        launch()
        val service = startRequestedGpsService()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("GPS aktiv", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Deine Position wird an die Crew gesendet", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("helmpal_gps", notification.channelId)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        waitForText("GPS wird gesucht...")
        fix(47.07, 15.44)
        waitForText("GPS aktiv")
    }

    @Test fun withoutAFixForTenSecondsThePillSaysNoSignal() {
        launchLoggedIn()
        Thread.sleep(10_000)
        waitForText("Kein GPS-Signal", 3_000)
    }

    @Test fun flyToMeWaitsForAFixThenMovesTheCamera() {
        launchLoggedIn()
        compose.onNodeWithContentDescription("Zu meiner Position fliegen").performClick()
        assertEquals("Warte auf GPS-Signal...", ShadowToast.getTextOfLatestToast())
        fix(47.07, 15.44)
        compose.onNodeWithContentDescription("Zu meiner Position fliegen").performClick()
        compose.waitForIdle()
        assertEquals(CameraPosition(LatLng(47.07, 15.44), 14.0), map().cameraPosition)
    }

    @Test fun fixesReachTheServerInOrder() {
        launchLoggedIn()
        fix(47.07, 15.44)
        fix(47.08, 15.45)
        compose.waitUntil(5_000) { server.fixes.size == 2 }
        assertEquals(listOf("47.07", "47.08"), server.fixes.map { it.second["lat"].toString() })
    }

    @Test fun fixesWhileTheServerIsDownArriveLaterNewestFifty() {
        launchLoggedIn()
        compose.waitUntil(5_000) { server.socketsOpened.get() == 1 }
        server.stop()
        for (i in 1..55) fix(47.0 + i / 1000.0, 15.0)
        server.start(SERVER_PORT)
        compose.waitUntil(10_000) { server.fixes.size == 50 }
        Thread.sleep(200)
        assertEquals((6..55).map { 47.0 + it / 1000.0 }, server.fixes.map { it.second["lat"].toString().toDouble() })
    }

    @Test fun aServerThatStopsAnsweringPingsGetsTheSocketReplaced() {
        launchLoggedIn()
        compose.waitUntil(5_000) { server.socketsOpened.get() == 1 }
        server.answerPings = false
        compose.waitUntil(30_000) { server.socketsOpened.get() == 2 }
    }
}

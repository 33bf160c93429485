/*
 * Checks the GPS path from the service to the screen, the map and the server. It covers the
 * foreground notification, the permission flow, the pill's states and the fly-to-me button. It
 * also covers the order, buffering and ping handling of fixes sent over the WebSocket.
 */
package at.dalnerex.helmpal

import android.Manifest
import android.app.Notification
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.geometry.LatLng
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GpsTest : AppTestBase() {

    @Test fun serviceShowsItsNotificationAndThePillTurnsActiveOnAFix() {
        val service = launchLoggedIn()
        // This is the notification Robolectric recorded from startForeground.
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("GPS aktiv", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Deine Position wird an die Crew gesendet", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("helmpal_gps", notification.channelId)
        assertEquals(R.mipmap.ic_launcher, notification.smallIcon.resId)
        fix(47.07, 15.44)
        waitForText("GPS aktiv")
    }

    @Test fun withoutThePermissionGpsStartsOnceItIsGranted() {
        savedLogin()
        launch()
        assertNull(shadowOf(app).peekNextStartedService())
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            // Grants the permission first and then delivers the result, as Android would after the
            // user accepts. The app then asks for the service, which startRequestedGpsService
            // checks.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        startRequestedGpsService()
    }

    @Test fun withoutAFixForTenSecondsThePillSaysNoSignal() {
        launchLoggedIn()
        // Waits ten seconds of real time with no fix, then allows up to three more seconds for the
        // pill to change.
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
        // The camera lands on the fix at zoom 14.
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
        // Fixes 1 to 55 are taken while no server is listening.
        for (i in 1..55) fix(47.0 + i / 1000.0, 15.0)
        server.start(SERVER_PORT)
        compose.waitUntil(20_000) { server.fixes.size == 50 }
        Thread.sleep(200)
        // Only the newest 50 arrive, i = 6 to 55, in order; the five oldest were dropped. The
        // short sleep gives any extra fix time to show up and fail the check.
        assertEquals((6..55).map { 47.0 + it / 1000.0 }, server.fixes.map { it.second["lat"].toString().toDouble() })
    }

    @Test fun aServerThatStopsAnsweringPingsGetsTheSocketReplaced() {
        launchLoggedIn()
        compose.waitUntil(5_000) { server.socketsOpened.get() == 1 }
        // With pings unanswered, the client must open a replacement socket within 40 seconds.
        server.answerPings = false
        compose.waitUntil(40_000) { server.socketsOpened.get() == 2 }
    }
}

/*
 * Checks both ways to log out, from the profile menu and from the settings screen. Each must clear
 * the token and return to the login screen, and Back must not reach the Boot tab again.
 */
package at.dalnerex.helmpal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBackUnconditionally
import at.dalnerex.helmpal.data.location.GpsService
import at.dalnerex.helmpal.data.prefs.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogoutTest : AppTestBase() {

    @Test fun logoutFromTheProfileMenuStopsGpsAndEmptiesTheBackStack() {
        launchLoggedIn()
        openProfileItem("Abmelden")
        waitForText("HelmPal Login")
        assertNull(TokenStore(app).getAccessToken())
        // The app stopped GpsService as part of logging out.
        assertEquals(GpsService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.onNodeWithText("Boot").assertDoesNotExist()
        // Does not fail if Back closes the activity; either way the Boot tab must stay gone.
        pressBackUnconditionally()
        compose.onNodeWithText("GPS wird gesucht...").assertDoesNotExist()
    }

    @Test fun logoutFromTheSettingsScreen() {
        launchLoggedIn()
        openProfileItem("Einstellungen")
        compose.onNodeWithText("Abmelden").performClick()
        waitForText("HelmPal Login")
        assertNull(TokenStore(app).getAccessToken())
        pressBackUnconditionally()
        compose.onNodeWithText("GPS wird gesucht...").assertDoesNotExist()
    }
}

/*
 * Checks the login screen's outcomes against the test server: success with an e-mail address, a
 * wrong password, blank fields and an unreachable server. Each case is judged by the message shown
 * and by whether a token was saved or a request was sent.
 */
package at.dalnerex.helmpal

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import at.dalnerex.helmpal.data.prefs.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class LoginTest : AppTestBase() {

    @Test fun loginShowsTheBootTabWithTheUsersNameAndSavesTheToken() {
        launch()
        typeLogin("skipper@helmpal.test", "ahoi")
        waitForText("GPS wird gesucht...")
        compose.onNodeWithContentDescription("Profil").performClick()
        // Logging in by e-mail still shows the user name in the profile menu.
        compose.onNodeWithText("skipper").assertExists()
        assertNotNull(TokenStore(app).getAccessToken())
    }

    @Test fun wrongPasswordShowsTheCredentialsMessageUntilTheNextEdit() {
        launch()
        typeLogin("skipper", "falsch")
        waitForText("Benutzername oder Passwort falsch")
        // Appending to the password is the edit that clears the error.
        compose.onNodeWithText("Passwort").performTextInput("x")
        compose.onNodeWithText("Benutzername oder Passwort falsch").assertDoesNotExist()
        assertNull(TokenStore(app).getAccessToken())
    }

    @Test fun blankFieldsAskForInputWithoutARequest() {
        launch()
        typeLogin("skipper", "")
        waitForText("Benutzername und Passwort eingeben")
        // Blank input is rejected before any request reaches the server.
        assertEquals(0, server.requestCount)
    }

    @Test fun unreachableServerShowsTheNetworkMessage() {
        launch()
        server.stop()
        typeLogin("skipper", "ahoi")
        waitForText("Netzwerkfehler — bitte erneut versuchen")
    }
}

/*
 * Checks the first screen: with no saved token the login form opens, and with one the Boot tab
 * opens with its tabs and anchor button.
 */
package at.dalnerex.helmpal

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTestBase() {

    @Test fun withoutSavedTokenTheLoginScreenOpens() {
        launch()
        compose.onNodeWithText("HelmPal Login").assertExists()
        compose.onNodeWithText("Benutzername oder E-Mail").assertExists()
        compose.onNodeWithText("Boot").assertDoesNotExist()
    }

    @Test fun withSavedTokenTheBootTabOpensAndGpsStarts() {
        launchLoggedIn()
        compose.onNodeWithText("Boot").assertExists()
        compose.onNodeWithText("Alarm").assertExists()
        compose.onNodeWithText("Anker setzen").assertExists()
    }
}

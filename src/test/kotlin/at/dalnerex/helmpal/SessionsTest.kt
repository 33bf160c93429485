/*
 * Checks the Sessions screen opened from the profile menu. It covers the empty state, then two
 * anchors seeded on the server. These are listed with positions to five decimals, their radius and
 * their status, and lifted one at a time.
 */
package at.dalnerex.helmpal

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

class SessionsTest : AppTestBase() {

    @Test fun withoutSessionsTheScreenSaysSo() {
        launchLoggedIn()
        openProfileItem("Sessions")
        waitForText("Keine aktiven Sessions")
    }

    @Test fun listsEachSessionAndLiftsOne() {
        anchorsOnServer(Triple(48.2082, 16.3738, 50), Triple(47.5, 13.25, 120))
        launchLoggedIn()
        openProfileItem("Sessions")
        waitForText("Pos: 47.50000, 13.25000")
        compose.onNodeWithText("Pos: 48.20820, 16.37380").assertExists()
        compose.onNodeWithText("Radius: 50m").assertExists()
        compose.onNodeWithText("Radius: 120m").assertExists()
        assertEquals(2, compose.onAllNodesWithText("Aktiv").fetchSemanticsNodes().size)

        // Index 0 is the first-created session, at 48.2082, 16.3738. The wait needs that session
        // gone and the other one still listed.
        compose.onAllNodesWithText("Anker heben")[0].performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText("Pos: 48.20820, 16.37380").fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodesWithText("Pos: 47.50000, 13.25000").fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(listOf(120), server.openSessions("skipper").map { it.radius })
    }
}

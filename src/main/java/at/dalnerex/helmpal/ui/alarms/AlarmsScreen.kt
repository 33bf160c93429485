/*
 * Shows the sessions from AlarmViewModel as a list of status cards rather than a map. AlarmsScreen
 * collects the view model's uiState and picks one of three views: a spinner while loading, an
 * empty-state text when there are no sessions, or a lazy list. Each list row looks up its
 * session's live position by sessionId and passes it to SessionCard, together with a callback that
 * ends that session. SessionCard only reads its arguments; its lift-anchor button is its only
 * action and goes back through endSession.
 */
package at.dalnerex.helmpal.ui.alarms

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import at.dalnerex.helmpal.data.api.Session
import at.dalnerex.helmpal.viewmodel.AlarmViewModel
import at.dalnerex.helmpal.viewmodel.LivePosition

/**
 * Brand green, used for the active status dot and label, the loading spinner and the live GPS
 * hint.
 */
private val ColorPrimary = Color(0xFF79A342)

/**
 * Red, used for any non-active status and for the lift-anchor button.
 */
private val ColorError = Color(0xFFDC2626)

private val ColorText = Color(0xFF1A1A1A)

/**
 * Grey for secondary text such as the empty-state message and the radius.
 */
private val ColorMuted = Color(0xFF6B7280)

/**
 * Alarm & Session Screen — Live-Statusübersicht, keine Karte.
 */
@Composable
fun AlarmsScreen(alarmViewModel: AlarmViewModel = viewModel()) {
    // collectAsState turns the view model's StateFlow into Compose state, so every new uiState
    // recomposes this screen.
    val uiState by alarmViewModel.uiState.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF9FAFB))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Aktive Sessions",
            modifier = Modifier.padding(vertical = 16.dp),
            color = ColorText,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )

        // Loading is checked first, so a spinner replaces the list while isLoading is true, even
        // if sessions are already present.
        if (uiState.isLoading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ColorPrimary)
            }
        } else if (uiState.sessions.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "Keine aktiven Sessions",
                    color = ColorMuted,
                    fontSize = 14.sp
                )
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Keying rows by sessionId keeps each row's identity when the list changes;
                // duplicate sessionIds would make LazyColumn throw.
                items(uiState.sessions, key = { it.sessionId }) { session ->
                    val livePosition = uiState.livePositions[session.sessionId]
                    // livePosition is null when the map has no entry for this session, and the
                    // card then falls back to the anchor coordinates.
                    SessionCard(
                        session = session,
                        livePosition = livePosition,
                        onLiftAnchor = { alarmViewModel.endSession(session.sessionId) }
                    )
                }
            }
        }
    }
}

@Composable
private fun SessionCard(
    session: Session,
    livePosition: LivePosition?,
    onLiftAnchor: () -> Unit
) {
    // Only the exact string "active" counts as active; any other status, including an unknown
    // value or a different casing, is shown as red "Alarm".
    val isActive = session.status == "active"
    // Live-Position hat Vorrang vor der Ankerposition der Session.
    val displayLat = livePosition?.latitude ?: session.anchorLat
    val displayLon = livePosition?.longitude ?: session.anchorLng

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(
                            if (isActive) ColorPrimary else ColorError,
                            shape = CircleShape
                        )
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = if (isActive) "Aktiv" else "Alarm",
                    color = if (isActive) ColorPrimary else ColorError,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium
                )
                // The weighted spacer takes up the remaining width, which pushes the radius text
                // to the right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "Radius: ${session.radiusMeters}m",
                    color = ColorMuted,
                    fontSize = 12.sp
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // %.5f rounds to five decimals, so 47.123456 becomes 47.12346. format uses the default
            // locale, so under a German locale the decimal separator is a comma, for example
            // "47,12346, 13,00000".
            Text(
                text = "Pos: %.5f, %.5f".format(displayLat, displayLon),
                color = ColorText,
                fontSize = 13.sp
            )

            // The hint appears only when a live entry exists, which tells the user that the
            // coordinates above are live rather than the anchor.
            if (livePosition != null) {
                Text(
                    text = "Live GPS aktiv",
                    color = ColorPrimary,
                    fontSize = 11.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // A tap ends this card's session right away through the callback, with no confirmation
            // step.
            Button(
                onClick = onLiftAnchor,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorError
                ),
                contentPadding = PaddingValues(vertical = 8.dp),
                content = { Text("Anker heben", fontSize = 13.sp) }
            )
        }
    }
}

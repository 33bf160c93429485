package at.dalnerex.helmpal.ui.alarm

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import at.dalnerex.helmpal.viewmodel.AlarmViewModel
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView

/**
 * Alarm screen — full-screen map view.
 *
 * On alarm activation a pulsing red banner is shown at the top of the map
 * and a haptic pattern fires via the Android Vibrator API.
 *
 * Camera target: live partner positions from AlarmUiState.livePositions.
 * If no positions are available, the map stays at its initial centre.
 */
@Composable
fun AlarmScreen(
    alarmViewModel: AlarmViewModel = viewModel()
) {
    // Every new state recomposes the screen and reruns the AndroidView update block, which moves
    // the camera again.
    val uiState by alarmViewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Trigger haptic pattern whenever an alarm becomes active.
    DisposableEffect(uiState.alarmActive) {
        // The effect restarts on every change of alarmActive, including the switch to false, so
        // this check keeps a dismissal from vibrating; each new activation vibrates again.
        if (uiState.alarmActive) {
            triggerVibration(context)
        }
        // Dismissing the alarm or leaving the Alarm tab stops the repeating pattern.
        onDispose { vibrator(context).cancel() }
    }

    Box(modifier = Modifier.fillMaxSize()) {

        // ---- Map (full-screen) -------------------------------------------
        AndroidView(
            factory = { ctx ->
                MapLibre.getInstance(ctx)
                MapView(ctx).also { mapView ->
                    mapView.onCreate(null)
                    mapView.onStart()
                    mapView.getMapAsync { map ->
                        map.setStyle(TILE_URL)
                        // The factory runs once per AndroidView, so this start view is set only
                        // when the map is first ready and later recompositions do not reset it.
                        map.cameraPosition = CameraPosition.Builder()
                            .target(LatLng(48.2082, 16.3738))
                            .zoom(10.0)
                            .build()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            // Leaving the Alarm tab releases the map's renderer; coming back creates a new map view.
            onRelease = { mapView -> mapView.onStop(); mapView.onDestroy() },
            update = { mapView ->
                mapView.getMapAsync { map ->
                    // Track live positions — animate the camera to each partner in turn
                    uiState.livePositions.values.forEach { live ->
                        map.animateCamera(
                            CameraUpdateFactory.newLatLng(
                                LatLng(live.latitude, live.longitude)
                            )
                        )
                    }
                }
            }
        )

        // ---- Alarm overlay (only when active) ----------------------------
        if (uiState.alarmActive) {
            // align comes from the enclosing Box, which places the banner over the top edge of the
            // map.
            AlarmBanner(
                message = uiState.alarmMessage,
                onDismiss = { alarmViewModel.dismissAlarm() },
                modifier = Modifier.align(Alignment.TopCenter)
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Alarm banner — pulsing red overlay at top of screen
// ---------------------------------------------------------------------------

@Composable
private fun AlarmBanner(
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    val infiniteTransition = rememberInfiniteTransition(label = "alarm_blink")
    // Alpha runs from 1.0 down to 0.3 in 500 ms and back again, so one full blink takes 1000 ms.
    val alpha by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue  = 0.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 500),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alarm_alpha"
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(ColorError.copy(alpha = alpha))
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = "ALARM AKTIV",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
                textAlign = TextAlign.Center
            )
            // With an empty message the second line is left out, along with its top padding.
            if (message.isNotEmpty()) {
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.9f),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }

            Button(
                onClick = onDismiss,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White
                ),
                modifier = Modifier.padding(top = 8.dp)
            ) {
                Text("Alarm erfordert Captain")
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Haptic alarm pattern — repeats until cancelled
// ---------------------------------------------------------------------------

// This uses the older service name, which the deprecation suppression covers.
@Suppress("DEPRECATION")
private fun vibrator(context: Context) = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

private fun triggerVibration(context: Context) {
    val vibrator = vibrator(context)
    // Entries alternate off and on, starting with off, so the leading 0 starts vibrating at once;
    // one cycle lasts 0+500+200+500+200+1000 = 2400 ms.
    val pattern = longArrayOf(0, 500, 200, 500, 200, 1000)  // ms: wait, on, wait, on, wait, on
    // Repeat index 0 loops the whole waveform from its first entry, so it keeps vibrating until
    // the vibrator is cancelled.
    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))  // 0 = repeat from the start
}

// ---------------------------------------------------------------------------
// Map style — CartoDB Voyager
// ---------------------------------------------------------------------------
private const val TILE_URL = "https://basemaps.cartocdn.com/gl/voyager-gl-style/style.json"

/**
 * This is the banner's base colour; the pulsing alpha is applied on top of it.
 */
private val ColorError = Color(0xFFDC2626)

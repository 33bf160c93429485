/*
 * Shows a full-screen MapLibre map with a GPS status chip, a fly-to-me button and an overlay for
 * setting and lifting anchors, all driven by the uiState flow of BootViewModel. BootScreen
 * collects that state and keeps a one-second clock to derive the GPS status. It hands position and
 * sessions down to GpsStatusIndicator and AnchorOverlay, whose callbacks go back to the view
 * model's createSession and endSession. The map view is built once in the AndroidView factory, and
 * every later update pass may animate the camera and then calls renderSessions, which keeps one
 * GeoJSON source and circle layer per active session in step with the list. Marker colours on the
 * map and dots in the overlay follow the same index-mod-four order.
 */
package at.dalnerex.helmpal.ui.boot

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.GpsFixed
import androidx.compose.material.icons.filled.GpsNotFixed
import androidx.compose.material.icons.filled.GpsOff
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import at.dalnerex.helmpal.data.api.Session
import at.dalnerex.helmpal.viewmodel.BootViewModel
import kotlinx.coroutines.delay
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point

/**
 * Age after which a search with no position counts as timed out. It is compared with
 * uiState.gpsStartTime, and the clock only ticks once a second, so the switch can show up to about
 * a second late.
 */
private const val GPS_TIMEOUT_MS = 10_000L

/**
 * Style document handed to setStyle; markers are first drawn in its loaded callback, because
 * renderSessions needs the resulting Style.
 */
private const val TILE_URL = "https://basemaps.cartocdn.com/gl/voyager-gl-style/style.json"

// Farben
val ColorPrimary = Color(0xFF79A342)
/**
 * Fill colour of the per-session lift button in AnchorOverlay.
 */
private val ColorError = Color(0xFFDC2626)
private val ColorText = Color(0xFF1A1A1A)
val ColorMuted = Color(0xFF6B7280)
private val ColorGpsActive = Color(0xFF16A34A)
private val ColorGpsSearching = Color(0xFFF97316)
/**
 * Each of the three GPS colours tints both the icon and the label of GpsStatusIndicator, and at
 * 15% alpha its background too.
 */
private val ColorGpsNone = Color(0xFFDC2626)

// Anker-Farben
private val ANCHOR_COLORS = listOf(
    android.graphics.Color.parseColor("#79a342"),
    android.graphics.Color.parseColor("#f97316"),
    android.graphics.Color.parseColor("#3ca3cb"),
    android.graphics.Color.parseColor("#dc2626")
)

/**
 * Screen root: owns the local UI state, turns view-model state into map updates and overlay
 * content, and routes button presses to the view model.
 */
@Composable
fun BootScreen(
    bootViewModel: BootViewModel = viewModel()
) {
    // Every new uiState emission recomposes the screen, which also reruns the AndroidView update
    // block below.
    val uiState by bootViewModel.uiState.collectAsState()
    // Held with remember only, so the flag and the radius fall back to hidden and 50 once the
    // screen leaves composition.
    var showAnchorOverlay by remember { mutableStateOf(false) }
    var anchorRadius by remember { mutableIntStateOf(50) }
    val context = LocalContext.current
    var mapView by remember { mutableStateOf<MapView?>(null) }

    // One-shot request to move the camera; set only by the location button and only while a
    // latitude is known.
    var flyToMe by remember { mutableStateOf(false) }
    // Wall-clock value kept in state so that the GPS status is recomputed even when uiState does
    // not change.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    // Keyed on Unit, so a single loop runs for as long as the screen stays in composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }

    // A known latitude always wins over the clock. With no fix, gpsStartTime 0 and now 9_999 gives
    // SEARCHING; at now 10_000 the difference equals the timeout and the status turns to TIMEOUT.
    val gpsStatus = when {
        uiState.myLatitude != null -> GpsStatus.ACTIVE
        now - uiState.gpsStartTime >= GPS_TIMEOUT_MS -> GpsStatus.TIMEOUT
        else -> GpsStatus.SEARCHING
    }

    // flyToMe zurücksetzen, sobald eine Position bekannt ist
    LaunchedEffect(uiState.myLatitude, uiState.myLongitude, flyToMe) {
        // Clears the request as soon as both coordinates are present, so the flag is consumed and
        // later updates do not keep flying the camera back.
        if (flyToMe && uiState.myLatitude != null && uiState.myLongitude != null) {
            flyToMe = false
        }
    }

    // The factory runs once per map view: MapLibre is initialised before the MapView is built,
    // create and start are driven by hand, and the start camera is set when the map is ready.
    // Sessions passed to the style callback are those of that moment; later changes reach the map
    // through the update block.
    Box(modifier = Modifier.fillMaxSize()) {
        // MapLibre auf Vollbild
        AndroidView(
            factory = { ctx ->
                MapLibre.getInstance(ctx)
                val mv = MapView(ctx).also { mapView = it }
                mv.onCreate(null)
                mv.onStart()
                mv.getMapAsync { map ->
                    map.setStyle(TILE_URL) { style ->
                        renderSessions(ctx, style, uiState.activeSessions)
                    }
                    // Standard-Position: Wien-Zentrum
                    map.cameraPosition = CameraPosition.Builder()
                        .target(LatLng(48.2082, 16.3738))
                        .zoom(10.0)
                        .build()
                }
                mv
            },
            modifier = Modifier.fillMaxSize(),
            // Leaving the Boot tab releases the map's renderer; coming back creates a new map view.
            onRelease = { mv -> mv.onStop(); mv.onDestroy() },
            update = { mv ->
                mv.getMapAsync { map ->
                    // Kamera fliegen wenn GPS funktioniert
                    val lat = uiState.myLatitude
                    // Both coordinates must be non-null; a latitude alone does not move the
                    // camera.
                    val lon = uiState.myLongitude
                    if (flyToMe && lat != null && lon != null) {
                        // Animates to the current position at zoom 14, closer in than the start
                        // zoom of 10 set in the factory.
                        map.animateCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(lat, lon), 14.0
                            )
                        )
                    }
                    // Session-Marker neu rendern
                    map.style?.let { style ->
                        renderSessions(context, style, uiState.activeSessions)
                    }
                }
            }
        )

        // GPS-Statusanzeige (oben links)
        GpsStatusIndicator(
            status = gpsStatus,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 16.dp, top = 16.dp)
        )

        // Kamera-Button (oben rechts)
        FloatingActionButton(
            onClick = {
                if (uiState.myLatitude == null) {
                    // Button stays clickable without a fix; it only explains the wait and leaves
                    // flyToMe unset.
                    Toast.makeText(context, "Warte auf GPS-Signal...", Toast.LENGTH_SHORT).show()
                } else {
                    // The update block picks this up in the next recomposition and the position
                    // effect then clears it.
                    flyToMe = true
                }
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 80.dp, end = 16.dp)
                .size(48.dp),
            shape = CircleShape,
            containerColor = Color.White
        ) {
            Icon(
                imageVector = Icons.Filled.MyLocation,
                contentDescription = "Zu meiner Position fliegen",
                modifier = Modifier.size(24.dp),
                tint = ColorPrimary
            )
        }

        // Anker setzen Button (unten links)
        if (!showAnchorOverlay) {
            // Hidden while the overlay is open, so the overlay is the only way to set an anchor at
            // that time.
            Button(
                onClick = {
                    if (uiState.myLatitude == null) {
                        // Without a latitude the overlay is not opened at all.
                        Toast.makeText(
                            context,
                            "GPS-Position erforderlich",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // AnimatedVisibility below fades the overlay in on this change.
                        showAnchorOverlay = true
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorPrimary
                ),
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(16.dp)
            ) {
                Text("Anker setzen", fontWeight = FontWeight.Bold)
            }
        }

        // Anker-Overlay
        AnimatedVisibility(
            visible = showAnchorOverlay,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            // The overlay gets the live position and session list on each recomposition, so its
            // set button and anchor rows follow the view model.
            AnchorOverlay(
                radius = anchorRadius,
                sessions = uiState.activeSessions,
                myLat = uiState.myLatitude,
                myLon = uiState.myLongitude,
                onRadiusChange = { anchorRadius = it },
                onSetAnchor = {
                    val lat = uiState.myLatitude
                    val lon = uiState.myLongitude
                    if (lat != null && lon != null) {
                        // Position and radius are read at click time, so the anchor uses the
                        // latest fix and the radius shown in the overlay.
                        bootViewModel.createSession(lat, lon, anchorRadius)
                        // The overlay only closes when a session was requested; with coordinates
                        // missing the click does nothing.
                        showAnchorOverlay = false
                    }
                },
                onLiftAnchor = { sessionId ->
                    bootViewModel.endSession(sessionId)
                },
                onDismiss = { showAnchorOverlay = false }
            )
        }
    }
}

/**
 * Small pill that maps the GPS status to one icon, label and colour.
 */
@Composable
private fun GpsStatusIndicator(
    status: GpsStatus,
    modifier: Modifier = Modifier
) {
    // The when covers all three GpsStatus values, so every status gets its own triple.
    val (icon, label, color) = when (status) {
        GpsStatus.ACTIVE -> Triple(
            Icons.Filled.GpsFixed, "GPS aktiv", ColorGpsActive
        )
        GpsStatus.SEARCHING -> Triple(
            Icons.Filled.GpsNotFixed, "GPS wird gesucht...", ColorGpsSearching
        )
        GpsStatus.TIMEOUT -> Triple(
            Icons.Filled.GpsOff, "Kein GPS-Signal", ColorGpsNone
        )
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        color = color.copy(alpha = 0.15f)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = color
            )
            Text(
                text = label,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Stateless card: the radius and lists come from BootScreen, and every change leaves through a
 * callback.
 */
@Composable
private fun AnchorOverlay(
    radius: Int,
    sessions: List<Session>,
    myLat: Double?,
    myLon: Double?,
    onRadiusChange: (Int) -> Unit,
    onSetAnchor: () -> Unit,
    onLiftAnchor: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Full-width card, laid out by BootScreen at the bottom centre over the map.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = "Anker setzen",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                color = ColorText
            )

            // Radius-Steuerung
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The radius appears twice, here as a label and again between the minus and plus
                // buttons.
                Text("Radius: ${radius}m", color = ColorText, fontSize = 14.sp)
                Spacer(modifier = Modifier.weight(1f))
                // Steps of 10 within 10 to 500: from 10 minus does nothing, and from 490 plus
                // gives 500, after which plus does nothing. Starting at 50, the value stays a
                // multiple of 10.
                IconButton(onClick = {
                    if (radius > 10) onRadiusChange(radius - 10)
                }) {
                    Icon(Icons.Filled.Remove, "Radius verkleinern")
                }
                Text("${radius}m", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                IconButton(onClick = {
                    if (radius < 500) onRadiusChange(radius + 10)
                }) {
                    Icon(Icons.Filled.Add, "Radius vergrößern")
                }
            }

            // Anker hier setzen
            Button(
                onClick = onSetAnchor,
                enabled = myLat != null && myLon != null,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ColorPrimary
                ),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("📍 Hier Anker setzen", fontWeight = FontWeight.Bold)
            }

            // Aktive Sessions
            if (sessions.isNotEmpty()) {
                Text(
                    "Aktive Anker",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    color = ColorMuted
                )
                sessions.forEachIndexed { index, session ->
                    val anchorColorHex = when (index % 4) {
                        // Same four hex values in the same order as ANCHOR_COLORS, so a row's dot
                        // has the colour of that session's marker on the map.
                        0 -> "#79a342"
                        1 -> "#f97316"
                        2 -> "#3ca3cb"
                        else -> "#dc2626"
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(12.dp)
                                .background(
                                    Color(
                                        android.graphics.Color.parseColor(anchorColorHex)
                                    ),
                                    CircleShape
                                )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // String.format uses the default locale, so the decimal separator can be a
                        // comma rather than a point.
                        Text(
                            "%.4f, %.4f".format(session.anchorLat, session.anchorLng),
                            color = ColorText,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f)
                        )
                        // Lifting passes only the session id on and leaves the overlay open; the
                        // row goes away once the view model's session list changes.
                        Button(
                            onClick = { onLiftAnchor(session.sessionId) },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = ColorError
                            ),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
                        ) {
                            Text("Anker lüften", fontSize = 11.sp)
                        }
                    }
                }
            }

            // Schließen
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF3F4F6)
                ),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Schließen", color = ColorText)
            }
        }
    }
}

/**
 * Rendert Anker-Marker auf der MapLibre-Karte.
 */
private fun renderSessions(
    context: Context,
    style: Style,
    sessions: List<Session>
) {
    // Colours cycle by position: a fifth session, at index 4, gets the first colour again.
    sessions.forEachIndexed { index, session ->
        val color = ANCHOR_COLORS[index % ANCHOR_COLORS.size]
        // Masks off the alpha byte and prints the remaining 24 bits as six uppercase hex digits,
        // for example 0xFF123456 becomes "#123456".
        val colorHex = String.format("#%06X", 0xFFFFFF and color)

        // Anker-Marker
        val anchorSourceId = "anchor_$index"
        // GeoJSON points take longitude first, so the arguments are in the reverse order of the
        // LatLng calls above.
        val point = Point.fromLngLat(session.anchorLng, session.anchorLat)
        // Source ids come from list position, so "anchor_0" belongs to whichever session is first.
        // An existing source takes the point of the session now at its position; its layer keeps
        // the colour of that position.
        val existing = style.getSource(anchorSourceId) as GeoJsonSource?
        if (existing == null) {
            // Source and layer are added together, which lets the cleanup loop below find layers
            // through their source ids.
            style.addSource(GeoJsonSource(anchorSourceId, point))
            style.addLayer(
                CircleLayer("${anchorSourceId}_layer", anchorSourceId)
                    .withProperties(circleColor(colorHex), circleRadius(8f))
            )
        } else {
            // Only the position changes; the layer keeps its colour and radius.
            existing.setGeoJson(point)
        }
    }
    // Sources (and layers) beyond the list belong to lifted anchors and leave the map.
    var index = sessions.size
    // Removes sources with consecutive indices from the list size upward and stops at the first
    // gap. Example: three anchors on the map and one session left removes anchor_1 and anchor_2,
    // then stops because anchor_3 does not exist.
    while (style.getSource("anchor_$index") != null) {
        // The layer goes first because it refers to the source removed next.
        style.removeLayer("anchor_${index}_layer")
        style.removeSource("anchor_$index")
        index++
    }
}

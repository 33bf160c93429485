/*
 * Shared harness for the UI tests. SERVER_PORT is fixed once per JVM and written to the
 * helmpal.server property before ApiClient's BASE_URL is first read, so every test's HelmPalServer
 * runs where the app looks for it. Before each test the server starts, the process-wide GPS state
 * is reset and the lifecycle view-model factory is cleared; after each test the activity and the
 * server are stopped. The helpers play the part of the user and of Android. savedLogin and
 * anchorsOnServer seed state through the real ApiClient. launchLoggedIn grants location, launches
 * the app and creates the GPS service. fix feeds locations to the shadow LocationManager.
 */
package at.dalnerex.helmpal

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import at.dalnerex.helmpal.data.api.ApiClient
import at.dalnerex.helmpal.data.api.CreateSessionRequest
import at.dalnerex.helmpal.data.api.LoginRequest
import at.dalnerex.helmpal.data.location.GpsRepository
import at.dalnerex.helmpal.data.location.GpsService
import at.dalnerex.helmpal.data.prefs.TokenStore
import at.dalnerex.helmpal.server.HelmPalServer
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The app's settings read the server's address once, so every test serves on the same port. */
val SERVER_PORT: Int = System.getProperty("helmpal.server")?.substringAfterLast(':')?.toInt()
    ?: ServerSocket(0).use { it.localPort }.also { System.setProperty("helmpal.server", "http://127.0.0.1:$it") }

/**
 * Runs MainActivity as a user would, against the server stand-in; Android's own part (permissions,
 * starting the service that was asked for, GPS fixes) is done here with Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    /**
     * An empty rule launches nothing itself. launch() starts the activity, and the rule then finds
     * its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val server = HelmPalServer(File("stubs/server/users.txt"))
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This stays null until launch(), and mapView and show need it to be set.
     */
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun startServer() {
        server.start(SERVER_PORT)
        // GpsRepository is an object that outlives a single test. Without this reset, a fix from
        // an earlier test would already count here.
        GpsRepository.update(null)
        // lifecycle keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    @After fun stopAll() {
        scenario?.close()
        server.stop()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * hasText matches nodes whose text equals the given string, and waitUntil throws if the
     * timeout passes first.
     */
    fun waitForText(text: String, timeoutMs: Long = 5_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    fun typeLogin(name: String, password: String) {
        compose.onNodeWithText("Benutzername oder E-Mail").performTextInput(name)
        compose.onNodeWithText("Passwort").performTextInput(password)
        compose.onNodeWithText("Anmelden").performClick()
    }

    /** A login made earlier, whose token is saved as the app saves it. */
    fun savedLogin() {
        val store = TokenStore(app)
        // Logs in as skipper with the password ahoi; body()!! throws if the server refuses the
        // login.
        val response = runBlocking { ApiClient(store).service.login(LoginRequest("skipper", "ahoi")) }
        store.saveAccessToken(response.body()!!.accessToken)
    }

    /** Anchors (lat, lng, radius) set earlier on the server by the saved login. */
    fun anchorsOnServer(vararg anchors: Triple<Double, Double, Int>) {
        savedLogin()
        // A new client reads the token that was just saved, so these anchors belong to skipper.
        // The responses are not checked.
        val api = ApiClient(TokenStore(app)).service
        runBlocking { anchors.forEach { (lat, lng, radius) -> api.createSession(CreateSessionRequest(lat, lng, radius)) } }
    }

    /** Logged in from the start with GPS running: the Boot tab. Returns the GPS service. */
    fun launchLoggedIn(): GpsService {
        // The permission and the token come before launch, so the app opens on the Boot tab and
        // asks for the GPS service right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        savedLogin()
        launch()
        val service = startRequestedGpsService()
        waitForText("GPS wird gesucht...")
        return service
    }

    /** Android's part: creates the service that the app asked to start. */
    fun startRequestedGpsService(): GpsService {
        // Robolectric only records the startService call; nothing runs until the service is built
        // here.
        val intent = shadowOf(app).nextStartedService
        check(intent.component?.className == GpsService::class.java.name) { "GPS service not started: $intent" }
        // startCommand(0, 1) calls onStartCommand with flags 0 and startId 1, which registers the
        // listener with the shadow LocationManager.
        return Robolectric.buildService(GpsService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** A GPS fix, a second after the one before, as the service asks for them. */
    fun fix(lat: Double, lng: Double) {
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // One second is the interval the service requests, so each fix is stamped a second after
        // the one before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Lets the main looper deliver the fix to the listener and lets Compose recompose before
        // the test checks the screen.
        compose.waitForIdle()
    }

    fun openProfileItem(item: String) {
        compose.onNodeWithContentDescription("Profil").performClick()
        compose.onNodeWithText(item).performClick()
    }

    /** The map stand-in shown on the current screen. */
    fun mapView(): MapView {
        var found: MapView? = null
        scenario!!.onActivity { found = findMapView(it.window.decorView) }
        // Throws when the current view tree holds no MapView.
        return found!!
    }

    fun map(): MapLibreMap = mapView().map

    /**
     * Searches depth-first and returns the first MapView found in child order.
     */
    private fun findMapView(view: View): MapView? = view as? MapView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findMapView(group.getChildAt(it)) } }
}

/*
 * Hosts a Compose navigation graph that moves between the login, boot, alarm, alarms and settings
 * screens and starts or stops a GPS foreground service around login and logout. MainActivity
 * handles the location permission and the service intents, and passes the start and stop callbacks
 * into HelmPalNavigation. The navigation reads authState from AuthViewModel: Success shows the top
 * bar and makes boot the start destination, and any other state opens login. A successful login
 * starts GPS and replaces login with boot, while the top bar's logout stops GPS, logs out and
 * clears the back stack down to login.
 */
package at.dalnerex.helmpal

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import at.dalnerex.helmpal.data.location.GpsService
import at.dalnerex.helmpal.data.prefs.TokenStore
import at.dalnerex.helmpal.ui.alarm.AlarmScreen
import at.dalnerex.helmpal.ui.alarms.AlarmsScreen
import at.dalnerex.helmpal.ui.boot.BootScreen
import at.dalnerex.helmpal.ui.components.HelmPalTopBar
import at.dalnerex.helmpal.ui.components.TopBarTab
import at.dalnerex.helmpal.ui.login.LoginScreen
import at.dalnerex.helmpal.ui.settings.SettingsScreen
import at.dalnerex.helmpal.viewmodel.AuthState
import at.dalnerex.helmpal.viewmodel.AuthViewModel

// ── Route-Konstanten ───────────────────────────────────────────────────────────
private const val ROUTE_LOGIN        = "login"
private const val ROUTE_BOOT         = "boot"
private const val ROUTE_ALARM        = "alarm"
private const val ROUTE_ALARMS    = "alarms"
private const val ROUTE_SETTINGS     = "settings"

class MainActivity : ComponentActivity() {

    /**
     * Registered as a field initializer because the launcher must exist before the activity
     * reaches STARTED. If the user denies the permission, nothing starts and no new request is
     * made.
     */
    private val locationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startGpsService()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A saved token opens the Boot tab directly, so GPS starts here as it does after a login.
        if (TokenStore(this).getAccessToken() != null) startGps()
        setContent { HelmPalNavigation(onStartGps = ::startGps, onStopGps = ::stopGps) }
    }

    /**
     * The service is started right away only when fine location is already granted. Otherwise it
     * starts later from the permission callback, and only on a grant.
     */
    private fun startGps() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startGpsService()
        } else {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun startGpsService() {
        // Android expects a service started this way to call startForeground soon after, or the
        // platform stops the app.
        startForegroundService(Intent(this, GpsService::class.java))
    }

    private fun stopGps() {
        // Calling stopService when the service is not running does nothing.
        stopService(Intent(this, GpsService::class.java))
    }
}

@Composable
private fun HelmPalNavigation(
    onStartGps: () -> Unit,
    onStopGps: () -> Unit
) {
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = viewModel()
    // The delegate recomposes this function on every change to authState, which also switches the
    // top bar and the start destination.
    val authState by authViewModel.authState.collectAsState()

    // Aktuelle Route zum Highlighten der TopBar-Tabs
    var currentTab by remember { mutableStateOf(TopBarTab.BOOT) }
    var username by remember { mutableStateOf("") }

    val isLoggedIn = authState is AuthState.Success

    // Username aus Auth-State (f√ºr TopBar-Anzeige)
    if (isLoggedIn && authState is AuthState.Success) {
        // Written during composition on every recomposition while the state is Success, and never
        // cleared here.
        username = (authState as AuthState.Success).username
    }

    Scaffold(
        topBar = {
            // Header nur wenn eingeloggt
            if (isLoggedIn) {
                HelmPalTopBar(
                    currentTab = currentTab,
                    username = username,
                    onTabSelected = remember(navController) {
                        { tab: TopBarTab ->
                            currentTab = tab
                            // Inclusive popUpTo removes any existing copy of the target, and
                            // everything above it, before pushing a new one. From [boot, alarm],
                            // BOOT gives [boot]. From [boot], ALARM finds no alarm entry and gives
                            // [boot, alarm], and pressing ALARM again keeps [boot, alarm] instead
                            // of stacking a duplicate.
                            when (tab) {
                                TopBarTab.BOOT -> navController.navigate(ROUTE_BOOT) {
                                    popUpTo(ROUTE_BOOT) { inclusive = true }
                                }
                                TopBarTab.ALARM -> navController.navigate(ROUTE_ALARM) {
                                    popUpTo(ROUTE_ALARM) { inclusive = true }
                                }
                            }
                        }
                    },
                    onSessions = { navController.navigate(ROUTE_ALARMS) },
                    onSettings = { navController.navigate(ROUTE_SETTINGS) },
                    onLogout = remember(onStopGps, authViewModel, navController) {
                        {
                            // GPS stops before the view model logs out, and navigation happens
                            // last.
                            onStopGps()
                            authViewModel.logout()
                            navController.navigate(ROUTE_LOGIN) {
                                // popUpTo(0) with inclusive clears the whole back stack, so
                                // pressing back on login leaves the app instead of returning to a
                                // logged-in screen.
                                popUpTo(0) { inclusive = true }
                            }
                        }
                    }
                )
            }
        }
    ) { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart
        ) {
            NavHost(
                navController = navController,
                startDestination = if (isLoggedIn) ROUTE_BOOT else ROUTE_LOGIN,
                modifier = Modifier.fillMaxSize(),
                builder = remember<NavGraphBuilder.() -> Unit>(onStartGps, navController, authViewModel) {
                    // ── Login ──────────────────────────────────────────────────────
                    {
                        composable(ROUTE_LOGIN) {
                            LoginScreen(
                                onLoginSuccess = remember(onStartGps, navController) { {
                                    // GPS starts before the navigation. Popping login inclusively
                                    // keeps back presses on boot from returning to the login form.
                                    onStartGps()
                                    navController.navigate(ROUTE_BOOT) {
                                        popUpTo(ROUTE_LOGIN) { inclusive = true }
                                    }
                                } },
                                authViewModel = authViewModel
                            )
                        }
                        composable(ROUTE_BOOT)  { BootScreen() }
                        composable(ROUTE_ALARM) { AlarmScreen() }
                        composable(ROUTE_ALARMS) { AlarmsScreen() }
                        composable(ROUTE_SETTINGS) {
                            SettingsScreen(
                                onLogout = remember(navController) { {
                                    // Clears the back stack to login in the same way as the top
                                    // bar's logout. The view model is handed to SettingsScreen
                                    // separately.
                                    navController.navigate(ROUTE_LOGIN) { popUpTo(0) { inclusive = true } }
                                } },
                                authViewModel = authViewModel
                            )
                        }
                    }
                }
            )
        }
    }
}

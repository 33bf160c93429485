/*
 * Runs the boot screen's state. On creation it loads the active sessions, opens the WebSocket
 * connection and starts following GPS fixes, all in viewModelScope. Every change goes into one
 * BootUiState held in a MutableStateFlow and is replaced through copy, so fields that are not
 * touched keep their values. The UI reads only uiState. Creating and ending sessions go through
 * the REST service and then reuse loadSessions to refresh the list.
 */
package at.dalnerex.helmpal.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.dalnerex.helmpal.data.api.ApiClient
import at.dalnerex.helmpal.data.api.CreateSessionRequest
import at.dalnerex.helmpal.data.location.GpsRepository
import at.dalnerex.helmpal.data.prefs.TokenStore
import at.dalnerex.helmpal.data.ws.WebSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

private const val TAG = "BootViewModel"

class BootViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore = TokenStore(application)
    private val apiClient = ApiClient(tokenStore)
    /**
     * Public, and shares tokenStore with apiClient, so other code can reach this same connection.
     */
    val webSocketClient = WebSocketClient(tokenStore)

    private val _uiState = MutableStateFlow(BootUiState())
    val uiState: StateFlow<BootUiState> = _uiState.asStateFlow()

    init {
        loadSessions()
        setupWebSocket()
        collectGpsLocation()
    }

    private fun setupWebSocket() {
        webSocketClient.connect()
    }

    private fun collectGpsLocation() {
        // Null emissions are skipped, so the last own position stays in the state. Each non-null
        // fix updates the state and is also sent over the WebSocket.
        GpsRepository.location
            .onEach { gps ->
                if (gps != null) {
                    _uiState.value = _uiState.value.copy(
                        myLatitude = gps.latitude,
                        myLongitude = gps.longitude
                    )
                    webSocketClient.sendGps(gps.latitude, gps.longitude, gps.accuracy)
                }
            }
            .launchIn(viewModelScope)
    }

    fun loadSessions() {
        viewModelScope.launch {
            // Clears any earlier error at the start, so a retry hides the old message while
            // loading.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                val response = apiClient.service.getActiveSessions()
                if (response.isSuccessful) {
                    // A successful response without a body yields an empty list rather than
                    // keeping the old sessions.
                    val sessions = response.body()?.sessions ?: emptyList()
                    _uiState.value = _uiState.value.copy(activeSessions = sessions, isLoading = false)
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Fehler beim Laden: ${response.code()}"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadSessions Fehler: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Netzwerkfehler"
                )
            }
        }
    }

    fun createSession(latitude: Double, longitude: Double, radius: Int) {
        viewModelScope.launch {
            // Unlike loadSessions, this leaves errorMessage as it is. On success, the refresh
            // below clears it.
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val response = apiClient.service.createSession(
                    CreateSessionRequest(latitude, longitude, radius)
                )
                if (response.isSuccessful) {
                    // Launches a separate coroutine, which resets isLoading itself once the new
                    // list arrives.
                    loadSessions()
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Anker setzen fehlgeschlagen: ${response.code()}"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "createSession Fehler: ${e.message}")
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Netzwerkfehler"
                )
            }
        }
    }

    fun endSession(sessionId: String) {
        viewModelScope.launch {
            try {
                // Set before the request and not reset here. A non-success response is not
                // checked, so the list is refreshed then too, while an exception skips the
                // refresh.
                webSocketClient.intentionalClose = true
                apiClient.service.endSession(sessionId)
                loadSessions()
            } catch (e: Exception) {
                Log.e(TAG, "endSession Fehler: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Ties the connection's lifetime to this ViewModel, since init opened it.
        webSocketClient.disconnect()
    }
}

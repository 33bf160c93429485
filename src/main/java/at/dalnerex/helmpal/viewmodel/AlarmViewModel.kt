/*
 * Keeps the alarm screen's state in one StateFlow of AlarmUiState, replaced by a modified copy on
 * every change. On creation it fetches active sessions and wires WebSocket callbacks that store
 * GPS positions and raise the alarm. endSession ends a session on the server, then reloads the
 * list.
 */
package at.dalnerex.helmpal.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.dalnerex.helmpal.data.api.ApiClient
import at.dalnerex.helmpal.data.prefs.TokenStore
import at.dalnerex.helmpal.data.ws.WebSocketClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val TAG = "AlarmViewModel"

class AlarmViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore = TokenStore(application)
    private val apiClient = ApiClient(tokenStore)
    val webSocketClient = WebSocketClient(tokenStore)

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _uiState = MutableStateFlow(AlarmUiState())
    val uiState: StateFlow<AlarmUiState> = _uiState.asStateFlow()

    /**
     * loadSessions only launches a coroutine and returns, so socket setup does not wait for the
     * fetch.
     */
    init {
        loadSessions()
        setupWebSocket()
    }

    private fun setupWebSocket() {
        // Copies the map and overwrites the entry for sessionId, so a second update for one
        // session replaces the first.
        webSocketClient.onGpsUpdate = { latitude, longitude, sessionId ->
            val currentPositions = _uiState.value.livePositions.toMutableMap()
            currentPositions[sessionId] = LivePosition(
                sessionId,
                latitude,
                longitude
            )
            _uiState.value = _uiState.value.copy(livePositions = currentPositions)
        }

        // Each alarm overwrites alarmMessage; alarmActive stays true until dismissAlarm.
        webSocketClient.onAlarmEvent = { sessionId, message ->
            Log.w(TAG, "ALARM für Session $sessionId: $message")
            _uiState.value = _uiState.value.copy(
                alarmActive = true,
                alarmMessage = message
            )
        }

        // Called only after both callbacks are assigned.
        webSocketClient.connect()
    }

    fun loadSessions() {
        viewModelScope.launch {
            // Clears any earlier error as a new load begins.
            _uiState.value = _uiState.value.copy(isLoading = true, errorMessage = null)
            try {
                val response = apiClient.service.getActiveSessions()
                if (response.isSuccessful) {
                    _uiState.value = _uiState.value.copy(
                        sessions = response.body()?.sessions ?: emptyList(),
                        isLoading = false
                    )
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        errorMessage = "Fehler beim Laden: ${response.code()}"
                    )
                }
            } catch (e: Exception) {
                Log.e(TAG, "loadSessions Fehler: ${e.message}")
                // Any exception ends loading with a generic message; details go only to the log.
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    errorMessage = "Netzwerkfehler"
                )
            }
        }
    }

    /**
     * Returns both alarm fields to their defaults.
     */
    fun dismissAlarm() {
        _uiState.value = _uiState.value.copy(
            alarmActive = false,
            alarmMessage = ""
        )
    }

    fun endSession(sessionId: String) {
        viewModelScope.launch {
            try {
                // Mark the upcoming socket close as intentional before ending the session
                webSocketClient.intentionalClose = true
                apiClient.service.endSession(sessionId)
                // Runs only if the end request does not throw; it starts its own coroutine, so
                // nothing waits for the reload.
                loadSessions()
            } catch (e: Exception) {
                Log.e(TAG, "endSession Fehler: ${e.message}")
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the socket when the ViewModel is discarded.
        webSocketClient.disconnect()
    }
}

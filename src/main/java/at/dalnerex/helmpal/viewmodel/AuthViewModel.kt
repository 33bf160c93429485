/*
 * Holds the login state for the UI as a StateFlow. On construction, a stored access token marks
 * the user as already logged in. login validates the input, calls the API in viewModelScope and
 * stores the returned tokens. logout clears the store, and resetError returns the state to Idle.
 */
package at.dalnerex.helmpal.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import at.dalnerex.helmpal.data.api.ApiClient
import at.dalnerex.helmpal.data.api.LoginRequest
import at.dalnerex.helmpal.data.prefs.TokenStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val TAG = "AuthViewModel"

/**
 * Führt Login und Logout durch und speichert die Tokens.
 *
 * Beim Start wird geprüft, ob bereits ein Token gespeichert ist.
 * Falls ja → state = Success.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val tokenStore = TokenStore(application)
    private val apiClient  = ApiClient(tokenStore)

    private val _authState = MutableStateFlow<AuthState>(AuthState.Idle)
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    init {
        // Wenn bereits ein Token gespeichert ist → direkt eingeloggt starten
        if (tokenStore.getAccessToken() != null) {
            // Only the token is stored, not the name, so Success carries an empty username here.
            _authState.value = AuthState.Success(username = "")
        }
    }

    fun login(username: String, password: String) {
        // Blank fields fail at once, with no network call and no Loading state.
        if (username.isBlank() || password.isBlank()) {
            _authState.value = AuthState.Error("Benutzername und Passwort eingeben")
            return
        }

        viewModelScope.launch {
            _authState.value = AuthState.Loading

            try {
                val response = apiClient.service.login(
                    LoginRequest(usernameOrEmail = username, password = password)
                )
                if (response.isSuccessful) {
                    // The !! throws if a successful response has no body, and the catch below
                    // reports that as a network error.
                    val body = response.body()!!
                    tokenStore.saveAccessToken(body.accessToken)
                    // The refresh token is optional, and when it is null nothing is written for
                    // it.
                    body.refreshToken?.let {
                        tokenStore.saveRefreshToken(it)
                    }
                    Log.i(TAG, "Login erfolgreich für ${body.username}")
                    _authState.value = AuthState.Success(username = body.username ?: "")
                } else {
                    // Only 401 gets its own message; for example, 500 yields "Serverfehler: 500".
                    val msg = when (response.code()) {
                        401  -> "Benutzername oder Passwort falsch"
                        else -> "Serverfehler: ${response.code()}"
                    }
                    _authState.value = AuthState.Error(msg)
                }
            } catch (e: Exception) {
                // Every exception, whether from the network or from parsing, ends in the same
                // generic message.
                Log.e(TAG, "Login-Fehler: ${e.message}")
                _authState.value = AuthState.Error("Netzwerkfehler — bitte erneut versuchen")
            }
        }
    }

    fun logout() {
        // Tokens are cleared before the state changes, so observers reacting to LoggedOut find no
        // stored token.
        tokenStore.clearAll()
        _authState.value = AuthState.LoggedOut
        Log.i(TAG, "Logout durchgeführt")
    }

    fun resetError() {
        _authState.value = AuthState.Idle
    }
}

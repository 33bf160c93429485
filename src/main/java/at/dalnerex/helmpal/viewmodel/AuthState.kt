/*
 * Login status: idle, loading, success with username, error with message, or logged out.
 */
package at.dalnerex.helmpal.viewmodel

sealed class AuthState {
    object Idle : AuthState()
    object Loading : AuthState()
    data class Success(val username: String) : AuthState()
    data class Error(val message: String) : AuthState()
    object LoggedOut : AuthState()
}

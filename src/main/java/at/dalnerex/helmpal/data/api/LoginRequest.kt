/*
 * Serializable login payload: one username-or-email identifier plus the password.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val usernameOrEmail: String,
    val password: String
)

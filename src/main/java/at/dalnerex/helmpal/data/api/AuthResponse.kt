/*
 * Holds an authentication reply decoded with kotlinx.serialization; only accessToken is required,
 * and any other missing field defaults to null.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String? = null,
    val username: String? = null,
    val expiresIn: Int? = null,
)

/*
 * Decoded new session: id, optional code (null if absent), anchor coordinates and radius in
 * meters.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionResponse(
    val sessionId: String,
    val code: String? = null,
    val anchorLat: Double,
    val anchorLng: Double,
    val radiusMeters: Int
)

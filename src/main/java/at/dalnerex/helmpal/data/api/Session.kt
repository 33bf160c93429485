/*
 * Serializable session: an anchor coordinate, a radius in meters and a status, with code and
 * createdAt defaulting to null when absent.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Session(
    val sessionId: String,
    val anchorLat: Double,
    val anchorLng: Double,
    val radiusMeters: Int,
    val status: String,
    val code: String? = null,
    val createdAt: String? = null,
)

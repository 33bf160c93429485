/*
 * Serializable request body carrying an anchor latitude and longitude plus a whole-meter radius.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionRequest(
    val anchorLat: Double,
    val anchorLng: Double,
    val radiusMeters: Int,
)

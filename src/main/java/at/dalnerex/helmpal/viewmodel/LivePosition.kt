/*
 * Pairs a session identifier with one reported latitude and longitude.
 */
package at.dalnerex.helmpal.viewmodel

data class LivePosition(
    val sessionId: String,
    val latitude: Double,
    val longitude: Double
)

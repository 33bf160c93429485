/*
 * Immutable screen state with active sessions, loading and error flags, and an optional own
 * position; gpsStartTime defaults to the creation time.
 */
package at.dalnerex.helmpal.viewmodel

import at.dalnerex.helmpal.data.api.Session

data class BootUiState(
    val activeSessions: List<Session> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val myLatitude: Double? = null,
    val myLongitude: Double? = null,
    val gpsStartTime: Long = System.currentTimeMillis()
)

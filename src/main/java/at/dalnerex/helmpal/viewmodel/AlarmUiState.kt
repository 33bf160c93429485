/*
 * Immutable snapshot of the alarm screen: sessions, newest position per session id, alarm flag and
 * text, loading and error status.
 */
package at.dalnerex.helmpal.viewmodel

import at.dalnerex.helmpal.data.api.Session

data class AlarmUiState(
    val sessions: List<Session> = emptyList(),
    val livePositions: Map<String, LivePosition> = emptyMap(),
    val alarmActive: Boolean = false,
    val alarmMessage: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)

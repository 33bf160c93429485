/*
 * Serializable wrapper that decodes a list of Session records under the sessions key.
 */
package at.dalnerex.helmpal.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SessionListResponse(val sessions: List<Session>)

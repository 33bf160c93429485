package at.dalnerex.helmpal.data.ws

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * One GPS fix of this phone, as sent over the WebSocket.
 */
@Serializable
data class GpsPayload(
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val ts: Long
)

/**
 * The heartbeat message. The client's Json leaves out defaults, so the type is forced in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PingPayload(
    @EncodeDefault val type: String = "PING"
)

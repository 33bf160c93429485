/*
 * Keeps one OkHttp WebSocket to the server open, authenticated with a bearer token from
 * TokenStore, and turns incoming JSON messages into calls on the callback properties. A successful
 * open starts a heartbeat: every 15 s it sends a ping and arms a check that cancels the socket if
 * no PONG has arrived by then. A close or failure schedules a reconnect with a doubling delay,
 * unless disconnect set intentionalClose. GPS fixes that cannot be sent are held in a bounded
 * buffer and sent on the next open.
 */
package at.dalnerex.helmpal.data.ws

import android.util.Log
import at.dalnerex.helmpal.data.prefs.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

private const val TAG = "WebSocketClient"
/**
 * Read from the JVM system property when this file's class loads, with a fixed fallback when the
 * property is absent.
 */
private val WS_BASE_URL = System.getProperty("helmpal.server") ?: "wss://api.example"
private const val HEARTBEAT_INTERVAL_MS = 15_000L
/**
 * The check waits 10 s after a ping, shorter than the 15 s heartbeat interval, so it runs before
 * the next ping replaces it.
 */
private const val PONG_TIMEOUT_MS = 10_000L
/**
 * Caps the reconnect backoff, so the waits run 1, 2, 4, 8, 16, 30, 30 s and so on.
 */
private const val MAX_RECONNECT_DELAY_MS = 30_000L
/**
 * Once the buffer is full, each new fix drops the oldest one.
 */
private const val MAX_BUFFER_SIZE = 50

class WebSocketClient(
    private val tokenStore: TokenStore
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val json = Json { ignoreUnknownKeys = true }

    private var webSocket: WebSocket? = null
    /**
     * Reset to 1 s by connect and onOpen, so only consecutive failures grow the wait.
     */
    private var reconnectDelayMs = 1_000L
    private var heartbeatJob: Job? = null
    private var pongTimeoutJob: Job? = null
    private var reconnectJob: Job? = null
    /**
     * Set on open and on every PONG; the pong check measures the silence from this time.
     */
    private var lastPongTime = System.currentTimeMillis()
    /**
     * Set by connect and disconnect; onClosed and onFailure reconnect only while it is false.
     */
    var intentionalClose = false

    // Puffer für GPS-Payloads (max 50)
    private val gpsBuffer = ArrayList<GpsPayload>(MAX_BUFFER_SIZE)

    // Callbacks
    var onAlarmEvent: ((sessionId: String, message: String) -> Unit)? = null
    var onGpsUpdate: ((lat: Double, lng: Double, sessionId: String) -> Unit)? = null
    var onConnected: (() -> Unit)? = null
    var onDisconnected: (() -> Unit)? = null

    /**
     * A ping interval and read timeout of 0 turn off OkHttp's own liveness checks, so the manual
     * heartbeat alone detects a dead connection.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .pingInterval(0, TimeUnit.SECONDS) // manuelles Heartbeat
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Resets the backoff so that a manual connect starts again from a 1 s delay.
     */
    fun connect(sessionId: String? = null) {
        intentionalClose = false
        reconnectDelayMs = 1_000L
        buildConnection(sessionId)
    }

    fun disconnect() {
        intentionalClose = true
        heartbeatJob?.cancel()
        pongTimeoutJob?.cancel()
        reconnectJob?.cancel()
        // Code 1000 is a normal closure. Clearing the field makes later sendGps calls buffer their
        // fixes.
        webSocket?.close(1000, "Logout")
        webSocket = null
    }

    fun sendGps(latitude: Double, longitude: Double, accuracy: Float) {
        val payload = GpsPayload(lat = latitude, lng = longitude, accuracy = accuracy, ts = System.currentTimeMillis())
        val ws = webSocket
        if (ws != null) {
            // send returns false when OkHttp will not enqueue the message, such as after the
            // socket has closed; the fix is then buffered rather than lost.
            val sent = ws.send(json.encodeToString(payload))
            if (!sent) bufferGps(payload)
        } else {
            bufferGps(payload)
        }
    }

    private fun bufferGps(payload: GpsPayload) {
        synchronized(gpsBuffer) {
            // At 50 entries the fix at index 0 is removed before the add, so the size stays at 50.
            if (gpsBuffer.size >= MAX_BUFFER_SIZE) gpsBuffer.removeAt(0)
            gpsBuffer.add(payload)
        }
    }

    private fun flushBuffer(ws: WebSocket) {
        synchronized(gpsBuffer) {
            val iter = gpsBuffer.iterator()
            while (iter.hasNext()) {
                val p = iter.next()
                // Stops at the first refused send, so that fix and all later ones stay buffered in
                // order for the next open.
                if (!ws.send(json.encodeToString(p))) break
                iter.remove()
            }
        }
    }

    private fun buildConnection(sessionId: String?) {
        // Without a token this returns without scheduling a reconnect, so retries stop until
        // connect is called again.
        val token = tokenStore.getAccessToken()
        if (token == null) {
            Log.w(TAG, "Kein Access-Token — Verbindung abgebrochen")
            return
        }

        val url = if (sessionId != null) "$WS_BASE_URL/ws/session/$sessionId" else "$WS_BASE_URL/ws"

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()

        // The listener captures sessionId, so every reconnect uses the same path.
        webSocket = okHttpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket verbunden")
                reconnectDelayMs = 1_000L
                lastPongTime = System.currentTimeMillis()
                startHeartbeat(webSocket)
                flushBuffer(webSocket)
                onConnected?.invoke()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answering the peer's close completes the closing handshake, which then leads to
                // onClosed.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket geschlossen: $code — $reason")
                heartbeatJob?.cancel()
                pongTimeoutJob?.cancel()
                onDisconnected?.invoke()
                if (!intentionalClose) scheduleReconnect(sessionId)
            }

            // Handshake errors and the ws.cancel() from the pong check both arrive here, so both
            // lead to a reconnect.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket Fehler: ${t.message}")
                heartbeatJob?.cancel()
                pongTimeoutJob?.cancel()
                onDisconnected?.invoke()
                if (!intentionalClose) scheduleReconnect(sessionId)
            }
        })
    }

    private fun handleMessage(text: String) {
        try {
            val obj = json.decodeFromString<JsonObject>(text)
            // A missing or unknown type is ignored. Malformed JSON, or a non-primitive field,
            // throws and is only logged below.
            when (obj["type"]?.jsonPrimitive?.content) {
                "ALARM_EVENT" -> {
                    val sid = obj["sessionId"]?.jsonPrimitive?.content ?: ""
                    val msg = obj["message"]?.jsonPrimitive?.content ?: "Alarm"
                    onAlarmEvent?.invoke(sid, msg)
                }
                "GPS_UPDATE" -> {
                    // The return drops the whole message when lat or lng is missing or not
                    // numeric.
                    val lat = obj["lat"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return
                    val lng = obj["lng"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: return
                    val sid = obj["sessionId"]?.jsonPrimitive?.content ?: ""
                    onGpsUpdate?.invoke(lat, lng, sid)
                }
                "PONG" -> {
                    lastPongTime = System.currentTimeMillis()
                    // A PONG cancels the pending check for the last ping.
                    pongTimeoutJob?.cancel()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Nachricht konnte nicht geparst werden: ${e.message}")
        }
    }

    private fun startHeartbeat(ws: WebSocket) {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            // Ends only when heartbeatJob is cancelled, on close, on failure, in disconnect or by
            // a restart.
            while (true) {
                delay(HEARTBEAT_INTERVAL_MS)
                ws.send(json.encodeToString(PingPayload()))
                schedulePongTimeout(ws)
            }
        }
    }

    private fun schedulePongTimeout(ws: WebSocket) {
        pongTimeoutJob?.cancel()
        pongTimeoutJob = scope.launch {
            delay(PONG_TIMEOUT_MS)
            // For example, with a ping at t and the last pong at t−5 s, the check at t+10 s sees
            // 15 s ≥ 10 s and cancels the socket.
            if (System.currentTimeMillis() - lastPongTime >= PONG_TIMEOUT_MS) {
                Log.w(TAG, "PONG-Timeout — erzwinge Reconnect")
                // cancel fails the socket at once, which triggers onFailure and from there the
                // reconnect.
                ws.cancel()
            }
        }
    }

    private fun scheduleReconnect(sessionId: String?) {
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            Log.i(TAG, "Reconnect in ${reconnectDelayMs}ms")
            delay(reconnectDelayMs)
            // Doubles after the wait, so the first retry waits 1 s and the next one 2 s.
            reconnectDelayMs = minOf(reconnectDelayMs * 2, MAX_RECONNECT_DELAY_MS)
            buildConnection(sessionId)
        }
    }
}

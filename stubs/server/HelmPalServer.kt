// Stand-in for the HelmPal server (REST + WebSocket), which can't be had here. Written from the
// app's own calls: users from a file, login with bearer tokens, each user's anchor sessions in
// memory, and on the socket PING -> PONG plus GPS_UPDATE / ALARM_EVENT for each fix a user sends.
package at.dalnerex.helmpal.server

import java.io.File
import java.net.InetAddress
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Every HTTP request goes through handle: only login passes without a token, and any other call,
 * including the socket upgrade, must carry a bearer token that login mapped to a user name and
 * that is never removed. Sockets are grouped per user, so a fix sent on one socket reaches every
 * socket of that user, once for each session not ended. When a fix lies farther from a session's
 * anchor than its radius, say 111 m for 0.001° of latitude against 100 m, the session turns to
 * alarm yet stays open and keeps being checked. Call start before requestCount, which throws on a
 * stopped server.
 */
private const val EARTH_RADIUS_M = 6_371_000.0

class HelmPalServer(usersFile: File) {

    class User(val name: String, val email: String, val password: String)

    class AnchorSession(
        val id: String, val user: String, val lat: Double, val lng: Double, val radius: Int,
        @Volatile var status: String, val createdAt: String
    )

    private val users = usersFile.readLines().map { it.trim() }
        .filter { it.isNotEmpty() && !it.startsWith("#") }
        .map { it.split(",").let { (name, email, password) -> User(name, email, password) } }
    private val tokens = ConcurrentHashMap<String, String>()
    private val sessions = CopyOnWriteArrayList<AnchorSession>()
    private val sockets = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private var server: MockWebServer? = null

    /** Each GPS fix as received, with the name of the user who sent it. */
    val fixes = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    val socketsOpened = AtomicInteger()
    /** Off, the server no longer answers PINGs, as a hung server would. */
    @Volatile var answerPings = true

    /** Starts serving on 127.0.0.1 at the given port. */
    fun start(port: Int) {
        val s = MockWebServer()
        s.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        s.start(InetAddress.getByName("127.0.0.1"), port)
        server = s
    }

    val requestCount get() = server!!.requestCount

    fun stop() {
        sockets.values.flatten().forEach { it.close(1001, "Server stopped") }
        server?.close()
        server = null
    }

    fun openSessions(user: String) =
        sessions.filter { it.user == user && it.status != "ended" }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        if (request.method == "POST" && path == "/api/auth/login") return login(request.json())
        val user = request.headers["Authorization"]?.removePrefix("Bearer ")?.let { tokens[it] }
            ?: return reply(401, buildJsonObject { put("error", "unauthorized") })
        return when {
            path == "/ws" -> MockResponse.Builder().webSocketUpgrade(SocketListener(user)).build()
            request.method == "GET" && path == "/api/sessions/active" -> reply(200, buildJsonObject {
                put("sessions", buildJsonArray { openSessions(user).forEach { add(it.toJson()) } })
            })
            request.method == "POST" && path == "/api/sessions" -> {
                val body = request.json()
                val session = AnchorSession(
                    UUID.randomUUID().toString(), user, body.getValue("anchorLat").jsonPrimitive.double,
                    body.getValue("anchorLng").jsonPrimitive.double, body.getValue("radiusMeters").jsonPrimitive.int,
                    "active", Instant.now().toString()
                )
                sessions.add(session)
                reply(201, session.toJson())
            }
            request.method == "DELETE" && path.startsWith("/api/sessions/") -> {
                val id = path.removePrefix("/api/sessions/")
                val session = sessions.firstOrNull { it.id == id && it.user == user }
                    ?: return reply(404, buildJsonObject { put("error", "no such session") })
                session.status = "ended"
                reply(200, buildJsonObject { put("sessionId", session.id) })
            }
            else -> reply(404, buildJsonObject { put("error", "not found") })
        }
    }

    private fun login(body: JsonObject): MockResponse {
        val name = body["usernameOrEmail"]?.jsonPrimitive?.content
        val user = users.firstOrNull { name == it.name || name == it.email }
            ?.takeIf { it.password == body["password"]?.jsonPrimitive?.content }
            ?: return reply(401, buildJsonObject { put("error", "invalid credentials") })
        val token = UUID.randomUUID().toString()
        tokens[token] = user.name
        return reply(200, buildJsonObject {
            put("accessToken", token)
            put("refreshToken", UUID.randomUUID().toString())
            put("username", user.name)
            put("expiresIn", 3600)
        })
    }

    private fun onFix(user: String, lat: Double, lng: Double) {
        for (session in openSessions(user)) {
            send(user, buildJsonObject {
                put("type", "GPS_UPDATE"); put("sessionId", session.id); put("lat", lat); put("lng", lng)
            })
            val distance = distanceMeters(session.lat, session.lng, lat, lng)
            if (distance > session.radius) {
                session.status = "alarm"
                send(user, buildJsonObject {
                    put("type", "ALARM_EVENT"); put("sessionId", session.id)
                    put("message", "Boot %.0f m vom Anker entfernt (Radius %d m)".format(distance, session.radius))
                })
            }
        }
    }

    private fun send(user: String, message: JsonObject) {
        sockets[user]?.forEach { it.send(message.toString()) }
    }

    private inner class SocketListener(private val user: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.getOrPut(user) { ConcurrentHashMap.newKeySet() }.add(webSocket)
            socketsOpened.incrementAndGet()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = Json.parseToJsonElement(text).jsonObject
            if (message["type"]?.jsonPrimitive?.content == "PING") {
                if (answerPings) webSocket.send("""{"type":"PONG"}""")
                return
            }
            val lat = message["lat"]?.jsonPrimitive?.double ?: return
            val lng = message["lng"]?.jsonPrimitive?.double ?: return
            fixes.add(user to message)
            onFix(user, lat, lng)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets[user]?.remove(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets[user]?.remove(webSocket)
        }
    }

    private fun AnchorSession.toJson() = buildJsonObject {
        put("sessionId", id); put("anchorLat", lat); put("anchorLng", lng)
        put("radiusMeters", radius); put("status", status); put("createdAt", createdAt)
    }

    private fun RecordedRequest.json() = Json.parseToJsonElement(body?.utf8() ?: "{}").jsonObject

    private fun reply(code: Int, body: JsonObject) = MockResponse.Builder()
        .code(code).setHeader("Content-Type", "application/json").body(body.toString()).build()

    /** Great-circle distance (haversine). */
    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).let { it * it }
        return 2 * EARTH_RADIUS_M * asin(sqrt(a))
    }
}

/*
 * Declares the server's REST calls as a Retrofit interface and builds the client that runs them.
 * Every call passes through one OkHttp interceptor, which adds the saved access token as a bearer
 * header, and then through a kotlinx JSON converter for the bodies. The calls are suspend
 * functions that return Response, so a non-2xx status comes back as a value for the caller to
 * check rather than as an exception.
 */
package at.dalnerex.helmpal.data.api

import at.dalnerex.helmpal.data.prefs.TokenStore
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The server's address; the system property "helmpal.server" points it (and the WebSocket) elsewhere.
 */
private val BASE_URL = System.getProperty("helmpal.server") ?: "https://api.example"

interface HelmPalApi {
    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): Response<AuthResponse>

    @GET("api/sessions/active")
    suspend fun getActiveSessions(): Response<SessionListResponse>

    @POST("api/sessions")
    suspend fun createSession(@Body request: CreateSessionRequest): Response<CreateSessionResponse>

    @DELETE("api/sessions/{sessionId}")
    suspend fun endSession(@Path("sessionId") sessionId: String): Response<Unit>
}

/**
 * REST access to the server; every request carries the saved access token as a bearer token.
 */
class ApiClient(tokenStore: TokenStore) {

    /**
     * The token is read again for each request, so a token that is saved or cleared later applies
     * to the next call without building a new client. With no token saved, the request goes out
     * with no Authorization header.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokenStore.getAccessToken()
            val request = chain.request().newBuilder()
            if (token != null) request.header("Authorization", "Bearer $token")
            chain.proceed(request.build())
        }
        .build()

    /**
     * Retrofit rejects a base URL that does not end in "/", and it resolves relative paths such as
     * "api/sessions" against it. ignoreUnknownKeys lets the server send fields that the response
     * classes do not declare.
     */
    val service: HelmPalApi = Retrofit.Builder()
        .baseUrl("$BASE_URL/")
        .client(okHttpClient)
        .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(HelmPalApi::class.java)
}

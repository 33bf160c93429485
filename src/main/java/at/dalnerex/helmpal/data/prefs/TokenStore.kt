/*
 * Stores the access and refresh tokens in a private SharedPreferences file. getAccessToken gives
 * null when nothing is saved, and ApiClient then sends no header. Writes use apply, so they are
 * visible in memory at once and reach the disk later.
 */
package at.dalnerex.helmpal.data.prefs

import android.content.Context

private const val PREFS_NAME = "helmpal_tokens"
private const val KEY_ACCESS_TOKEN = "access_token"
private const val KEY_REFRESH_TOKEN = "refresh_token"

/**
 * Keeps the tokens in SharedPreferences, so a saved login survives a restart of the app.
 */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)

    fun saveAccessToken(token: String) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, token).apply()
    }

    fun saveRefreshToken(token: String) {
        prefs.edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }
}

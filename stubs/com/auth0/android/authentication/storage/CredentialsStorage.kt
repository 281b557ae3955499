/*
 * Stand-in for Auth0's credentials storage: the credentials as JSON in SharedPreferences (not
 * encrypted), renewed with a refresh token that the tenant issued.
 */
package com.auth0.android.authentication.storage

import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials
import java.util.Date
import org.json.JSONObject

class CredentialsManagerException(message: String) : RuntimeException(message)

class SharedPreferencesStorage(context: Context) {
    private val preferences = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE)

    fun store(name: String, value: String?) = preferences.edit().putString(name, value).apply()
    fun retrieveString(name: String): String? = preferences.getString(name, null)
    fun remove(name: String) = preferences.edit().remove(name).apply()
}

class SecureCredentialsManager(context: Context, private val account: Auth0, private val storage: SharedPreferencesStorage) {
    fun saveCredentials(credentials: Credentials) = with(credentials) {
        storage.store(KEY, JSONObject().put("idToken", idToken).put("accessToken", accessToken).put("type", type)
            .put("refreshToken", refreshToken).put("expiresAt", expiresAt.time).put("scope", scope).toString())
    }

    private fun load() = storage.retrieveString(KEY)?.let(::JSONObject)?.run {
        Credentials(getString("idToken"), getString("accessToken"), getString("type"), optString("refreshToken").ifEmpty { null },
            Date(getLong("expiresAt")), optString("scope").ifEmpty { null })
    }

    fun clearCredentials() = storage.remove(KEY)

    /** Stored credentials that have not expired, or that a refresh token can renew. */
    fun hasValidCredentials() = load()?.let { it.refreshToken != null || it.expiresAt.after(Date()) } ?: false

    /**
     * The parameters are ignored here; Auth0's manager sends them with the refresh request.
     */
    fun getCredentials(
        scope: String?,
        minTtl: Int,
        parameters: Map<String, String>,
        forceRefresh: Boolean,
        callback: Callback<Credentials, CredentialsManagerException>
    ) {
        val stored = load() ?: return callback.onFailure(CredentialsManagerException("No credentials were previously set."))
        val fresh = stored.expiresAt.time - System.currentTimeMillis() > minTtl * 1000L && (scope == null || scope == stored.scope)
        if (!forceRefresh && fresh) return callback.onSuccess(stored)
        val refreshToken = stored.refreshToken
            ?: return callback.onFailure(CredentialsManagerException("The credentials need renewing and no refresh token is stored."))
        // Renewal asks the in-process tenant with no network call, so it fails only for a refresh
        // token that this tenant did not issue.
        val renewed = account.renew(refreshToken, scope ?: stored.scope.orEmpty())
            ?: return callback.onFailure(CredentialsManagerException("The refresh token could not renew the credentials."))
        saveCredentials(renewed)
        callback.onSuccess(renewed)
    }

    private companion object {
        const val KEY = "com.auth0.credentials"
    }
}

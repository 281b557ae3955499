/*
 * Stand-in for Auth0, a sign-in service (the served library stops at 2.x; the module calls 3.x):
 * the tenant named by the app's com_auth0_client_id and com_auth0_domain strings. It signs in one
 * user of its own and remembers the tokens it issued.
 */
package com.auth0.android

import android.content.Context
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import java.util.Date
import java.util.UUID

class Auth0 private constructor(val clientId: String, val domain: String) {
    private val user = UserProfile(
        name = "Veltato User", givenName = "Veltato", familyName = "User", nickname = "user",
        pictureURL = null, email = "user@$domain", isEmailVerified = true,
        extraInfo = mapOf("sub" to "auth0|${UUID.nameUUIDFromBytes(clientId.toByteArray())}")
    )
    private val accessTokens = mutableMapOf<String, UserProfile>()
    private val refreshTokens = mutableSetOf<String>()

    /** New tokens for the scope and audience; a refresh token only with offline_access. */
    @Synchronized
    internal fun issue(scope: String, audience: String?, refreshToken: String? = null): Credentials {
        val accessToken = "${audience ?: domain}|${UUID.randomUUID()}"
        accessTokens[accessToken] = user
        val refresh = refreshToken ?: UUID.randomUUID().toString().takeIf { "offline_access" in scope.split(" ") }
        refresh?.let(refreshTokens::add)
        return Credentials(UUID.randomUUID().toString(), accessToken, "Bearer", refresh, Date(System.currentTimeMillis() + 86_400_000), scope)
    }

    /** New tokens for a refresh token that this tenant issued, or null. */
    @Synchronized
    internal fun renew(refreshToken: String, scope: String): Credentials? =
        if (refreshToken in refreshTokens) issue(scope, null, refreshToken) else null

    @Synchronized
    internal fun userOf(accessToken: String) = accessTokens[accessToken]

    companion object {
        private val tenants = mutableMapOf<Pair<String, String>, Auth0>()

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): Auth0 {
            fun string(name: String) = context.resources.getIdentifier(name, "string", context.packageName)
                .takeIf { it != 0 }?.let(context::getString)
                ?: throw IllegalArgumentException("The app's configuration lacks the string $name")
            val key = string("com_auth0_client_id") to string("com_auth0_domain")
            return tenants.getOrPut(key) { Auth0(key.first, key.second) }
        }
    }
}

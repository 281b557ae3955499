/*
 * Stand-in for Auth0's web sign-in: no browser; login issues the tenant's tokens at once, and
 * logout succeeds.
 */
package com.auth0.android.provider

import android.content.Context
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.callback.Callback
import com.auth0.android.result.Credentials

object WebAuthProvider {
    @JvmStatic
    fun login(account: Auth0) = LoginBuilder(account)

    @JvmStatic
    fun logout(account: Auth0) = LogoutBuilder()

    class LoginBuilder internal constructor(private val account: Auth0) {
        private var scope = "openid profile email"
        private var audience: String? = null

        // The scheme and, below, the extra parameters are dropped; Auth0's builder uses them in
        // the redirect URI and the authorize request.
        fun withScheme(scheme: String) = this
        fun withScope(scope: String) = apply { this.scope = scope }
        fun withParameters(parameters: Map<String, Any?>) = this
        fun withAudience(audience: String) = apply { this.audience = audience }

        fun start(context: Context, callback: Callback<Credentials, AuthenticationException>) =
            callback.onSuccess(account.issue(scope, audience))
    }

    class LogoutBuilder internal constructor() {
        fun withScheme(scheme: String) = this

        fun start(context: Context, callback: Callback<Void, AuthenticationException>) = callback.onSuccess(null)
    }
}

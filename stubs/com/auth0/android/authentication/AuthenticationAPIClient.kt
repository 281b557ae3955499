/*
 * Stand-in for Auth0's authentication API: userInfo answers for the tokens the tenant issued.
 */
package com.auth0.android.authentication

import com.auth0.android.Auth0
import com.auth0.android.callback.Callback
import com.auth0.android.result.UserProfile

class AuthenticationException(message: String) : RuntimeException(message)

class AuthenticationAPIClient(private val account: Auth0) {
    /**
     * Answers from the tenant's own token map rather than requesting Auth0's /userinfo endpoint.
     */
    fun userInfo(accessToken: String) = Request<UserProfile, AuthenticationException> { callback ->
        account.userOf(accessToken)?.let { callback.onSuccess(it) }
            ?: callback.onFailure(AuthenticationException("unauthorized: the access token was not issued by ${account.domain}"))
    }
}

fun interface Request<T, U : Exception> {
    fun start(callback: Callback<T, U>)
}

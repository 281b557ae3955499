/*
 * Drives the Auth0 bridge module the way the React Native JS side would, and records each
 * promise's outcome as a plain string. The module is taken from the package's own native module
 * list. That list is built on a React context whose host was resumed with a Robolectric activity.
 * The first test follows one session through login, user info, credential renewal and logout, then
 * through SSO. The other tests cover a missing or unrenewable session and the order in which raw
 * error messages map to user-facing text.
 */
package com.jalberix

import android.app.Activity
import com.auth0.android.result.Credentials
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.veltato.thryvcommandcenter.CommandCenterPackage
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VeltatoAuth0ModuleTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
        // onHostResume gives the context a current activity, created and set up by Robolectric,
        // before any module method is called.
        onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
    }
    /**
     * single() fails the test if the package exports no VeltatoAuth0Module or more than one.
     */
    private val module = CommandCenterPackage().createNativeModules(context).filterIsInstance<VeltatoAuth0Module>().single()

    /** Calls a method as JS does and tells how its promise settled. */
    private fun call(method: (Promise) -> Unit): String {
        // This value survives only if the method returns without settling the promise, so a
        // promise settled later on another thread shows up as a mismatch rather than a hang.
        var settled = "unsettled"
        method(object : Promise {
            override fun resolve(value: Any?) { settled = "resolved $value" }
            // Code and message are folded into one string, for example "rejected 403 Not user
            // logged in"; the throwable is dropped.
            override fun reject(code: String, message: String?, throwable: Throwable?) { settled = "rejected $code $message" }
        })
        return settled
    }

    /**
     * This is the Map toString form of the value that isLogged resolves with when no session is
     * stored.
     */
    private val notLoggedIn = "resolved {success=false, message=Not user logged in}"

    @Test
    fun logInReadTheUserAndCredentialsThenLogOut() {
        assertEquals(notLoggedIn, call(module::isLoggedWithResolver))
        val login = call(module::loginWithResolver)
        assertTrue(login, login.startsWith("resolved {success=true, credentials={accessToken=https://api.veltato.example|"))
        // Both checks run on the same string: the login must request offline_access, and the
        // credentials must carry a refresh token, because "refreshToken=null" may not appear.
        assertTrue(login, "scope=openid profile email offline_access" in login && "refreshToken=null" !in login)
        assertEquals("resolved {success=true}", call(module::isLoggedWithResolver))

        val user = call(module::getUserInfoWithResolver)
        assertTrue(user, "email=user@login.veltato.example, emailVerified=true, customClaims={sub=auth0|" in user)
        val credentials = call(module::getCredentialsWithResolver)
        assertTrue(credentials, credentials.startsWith("resolved {success=true"))
        // Each side takes the text between "accessToken=" and the next comma, so differing tokens
        // show that getCredentials handed back renewed credentials instead of the ones from login.
        assertNotEquals(login.substringAfter("accessToken=").substringBefore(","), credentials.substringAfter("accessToken=").substringBefore(","))

        assertEquals("resolved {success=true}", call(module::logoutWithResolver))
        assertEquals(notLoggedIn, call(module::isLoggedWithResolver))
        assertTrue(call(module::loginSSOWithResolver).startsWith("resolved {success=true"))
        assertEquals("resolved {success=true}", call(module::logoutWithSSOWithResolver))
        assertEquals(notLoggedIn, call(module::getUserInfoWithResolver))
    }

    @Test
    fun withoutSessionOrRenewableCredentials() {
        // With nothing stored, getCredentials rejects with code 403, whereas isLogged resolves
        // with success=false.
        assertEquals("rejected 403 Not user logged in", call(module::getCredentialsWithResolver))
        // These credentials expired at Date(0), the epoch, so reading them needs a renewal, and
        // the renewal fails with the session-expired text.
        module.manager.saveCredentials(Credentials("id", "access", "Bearer", "not-issued", Date(0), "openid"))
        assertEquals("rejected 403 Your session has expired. Please sign in again.", call(module::getCredentialsWithResolver))
        assertEquals(notLoggedIn, call(module::isLoggedWithResolver))
    }

    @Test
    fun errorMessagesFollowTheFirstMatchingRule() {
        // Several messages match more than one rule. "Connection timeout: token expired" also
        // contains "expired" but must give the network text, and "Internal error, session expired"
        // must give the service text, so those rules have to be checked before the expiry rule.
        val rules = mapOf(
            "Connection timeout: token expired" to "Please check your internet connection and try again.",
            "invalid_grant" to "Invalid email or password. Please try again.",
            "User_Cancelled" to "Login was cancelled.",
            "Internal error, session expired" to "Service temporarily unavailable. Please try again in a moment.",
            "Bad clientId" to "Authentication service configuration error. Please contact support.",
            "Could not renew" to "Your session has expired. Please sign in again.",
            null to "An unexpected error occurred. Please try again or contact support if the problem persists."
        )
        // Exception(null) has a null message, which must fall through to the generic text.
        rules.forEach { (message, friendly) -> assertEquals(friendly, module.getUserFriendlyErrorMessage(Exception(message))) }
    }
}

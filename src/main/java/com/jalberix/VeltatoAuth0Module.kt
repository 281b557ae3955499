/*
 * Bridges Auth0's Android SDK to React Native. One Auth0 account, an authentication client and a
 * secure credentials manager backed by shared-preferences storage are built once. The @ReactMethod
 * entry points start browser login or logout, read the saved credentials or fetch the user
 * profile. Logins are saved through the manager, which the logged-in check, profile and
 * credentials methods later read, and logout clears it first. Results cross the bridge as
 * WritableMaps built by the mapping helpers, and SDK failures become fixed user-facing sentences
 * through getUserFriendlyErrorMessage before a promise is rejected.
 */
package com.jalberix

import android.app.Activity
import android.util.Log
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.AuthenticationException
import com.auth0.android.authentication.storage.CredentialsManagerException
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.callback.Callback
import com.auth0.android.provider.WebAuthProvider
import com.auth0.android.result.Credentials
import com.auth0.android.result.UserProfile
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * React Native bridge to Auth0 exposed to JS as "JalbeRix"; every method settles its promise
 * with a map carrying a "success" flag or rejects with a user-facing message.
 */
class VeltatoAuth0Module internal constructor(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * Shared by every bridge method; the manager both saves credentials after login and serves them
   * later, so all methods see the same session.
   */
  val account: Auth0
  val authentication: AuthenticationAPIClient
  val storage: SharedPreferencesStorage
  val manager: SecureCredentialsManager

  /**
   * Order matters: the API client and the credentials manager both take the account built first,
   * and the manager also needs the storage built just before it.
   */
  init {
    account = Auth0.getInstance(context)
    authentication = AuthenticationAPIClient(account)
    storage = SharedPreferencesStorage(context)
    manager = SecureCredentialsManager(context, account, storage)
  }

  /**
   * React Native registers the module under this name, so JS reaches it by NAME rather than by the
   * class name.
   */
  override fun getName(): String {
    return NAME
  }

  /**
   * Get user-friendly error message from Auth0 exceptions
   */
  internal fun getUserFriendlyErrorMessage(error: Exception): String {
    // A null message becomes an empty string, which matches no branch and so yields the final
    // fallback text.
    val errorMessage = error.message?.lowercase() ?: ""

    // Branches are tried top to bottom and the first substring hit wins, so order decides
    // overlaps. For example, "invalid_grant: refresh token expired" returns the password text, not
    // the session-expired text, and "internal server error" stops at the service branch. Matching
    // uses the lowercased message, so "Network Timeout" hits the first branch. The "No current
    // activity" error raised by login and logout contains none of these words and gets the generic
    // fallback.
    return when {
      errorMessage.contains("network") || errorMessage.contains("connection") || errorMessage.contains("timeout") ->
        "Please check your internet connection and try again."

      errorMessage.contains("unauthorized") || errorMessage.contains("access_denied") || errorMessage.contains("invalid_grant") || errorMessage.contains("invalid_token") ->
        "Invalid email or password. Please try again."

      errorMessage.contains("cancelled") || errorMessage.contains("user_cancelled") ->
        "Login was cancelled."

      errorMessage.contains("server") || errorMessage.contains("service") || errorMessage.contains("internal") ->
        "Service temporarily unavailable. Please try again in a moment."

      errorMessage.contains("configuration") || errorMessage.contains("domain") || errorMessage.contains("clientid") ->
        "Authentication service configuration error. Please contact support."

      errorMessage.contains("refresh") || errorMessage.contains("renew") || errorMessage.contains("expired") ->
        "Your session has expired. Please sign in again."

      else -> "An unexpected error occurred. Please try again or contact support if the problem persists."
    }
  }

  /**
   * Maps Auth0 Credentials to React WritableMap
   */
  private fun mapCredentials(credentials: Credentials): WritableMap {
    // Each token field is copied as is; a null refreshToken or recoveryCode reaches JS as null.
    val credentialsMap = Arguments.createMap()

    credentialsMap.putString("accessToken", credentials.accessToken)
    credentialsMap.putString("tokenType", credentials.type)
    credentialsMap.putString("idToken", credentials.idToken)
    credentialsMap.putString("refreshToken", credentials.refreshToken)
    // expiresIn carries the expiry instant as epoch milliseconds from Date.time, not a duration;
    // an expiry 1,000 seconds after the epoch is sent as 1000000.0.
    credentialsMap.putDouble("expiresIn", credentials.expiresAt.time.toDouble())
    credentialsMap.putString("scope", credentials.scope)
    credentialsMap.putString("recoveryCode", credentials.recoveryCode)

    return credentialsMap
  }

  /**
   * Recursively maps generic Java objects to React WritableMap
   */
  private fun mapGenericMap(map: Map<String, Any>): WritableMap {
    // Each value is tested against every type in turn, but it can match at most one, so it is
    // written once; values of any other type, and nulls, are left out of the result.
    val mapResult = Arguments.createMap()

    for ((key, value) in map) {
      if (value is String) {
        mapResult.putString(key, value)
      }
      if (value is Boolean) {
        mapResult.putBoolean(key, value)
      }
      if (value is Double) {
        mapResult.putDouble(key, value)
      }
      if (value is Map<*, *>) {
        // The unchecked cast assumes nested maps have String keys; this method and mapGenericArray
        // call each other to handle nested maps and arrays at any depth.
        mapResult.putMap(key, mapGenericMap(value as Map<String, Any>))
      }
      if (value is Int) {
        mapResult.putInt(key, value)
      }
      if (value is Array<*>) {
        mapResult.putArray(key, mapGenericArray(value as Array<Any>))
      }
    }

    return mapResult
  }

  /**
   * Recursively maps generic Java object array to React WritableArray
   */
  private fun mapGenericArray(array: Array<Any>): WritableArray {
    // Uses the same type rules as mapGenericMap, with pushes instead of keyed puts, so element
    // order is kept and unsupported elements are dropped, which shortens the array.
    val arrayResult = Arguments.createArray()

    for (value in array) {
      if (value is String) {
        arrayResult.pushString(value)
      }
      if (value is Boolean) {
        arrayResult.pushBoolean(value)
      }
      if (value is Double) {
        arrayResult.pushDouble(value)
      }
      if (value is Map<*, *>) {
        arrayResult.pushMap(mapGenericMap(value as Map<String, Any>))
      }
      if (value is Int) {
        arrayResult.pushInt(value)
      }
      if (value is Array<*>) {
        arrayResult.pushArray(mapGenericArray(value as Array<Any>))
      }
    }

    return arrayResult
  }

  /**
   * Maps Auth0 UserProfile to React WritableMap
   */
  internal fun mapUserProfile(userProfile: UserProfile): WritableMap {
    // Fields come straight from the profile; extraInfo is both copied whole under customClaims and
    // searched for sub.
    val userMap = Arguments.createMap()

    userMap.putString("name", userProfile.name)
    userMap.putString("givenName", userProfile.givenName)
    userMap.putString("familyName", userProfile.familyName)
    userMap.putString("nickname", userProfile.nickname)
    // Concatenating with an empty string turns the picture URL object into its string form.
    userMap.putString("picture", "" + userProfile.pictureURL)
    userMap.putString("email", userProfile.email)
    // Comparing with true maps a null verified flag to false.
    userMap.putBoolean("emailVerified", userProfile.isEmailVerified == true)
    userMap.putMap("customClaims", mapGenericMap(userProfile.extraInfo))
    // sub is taken from extraInfo and stringified when present; otherwise JS receives null.
    userMap.putString("sub", if (userProfile.extraInfo.containsKey("sub")) "" + userProfile.extraInfo["sub"] else null)

    return userMap
  }

  /**
   * Performs login flow with promise resolver
   */
  @ReactMethod
  fun loginWithResolver(promise: Promise) {

    // Failures go through the friendly-message mapper with code 400. On success the credentials
    // are saved before the promise resolves, so a JS caller awaiting it then finds them through
    // isLoggedWithResolver or getCredentialsWithResolver.
    val callback: Callback<Credentials, AuthenticationException> =
      object : Callback<Credentials, AuthenticationException> {
        override fun onFailure(exception: AuthenticationException) {
          val friendlyMessage = getUserFriendlyErrorMessage(exception)
          promise.reject("400", friendlyMessage, exception)
        }

        override fun onSuccess(credentials: Credentials) {
          val responseMap = Arguments.createMap()
          responseMap.putBoolean("success", true)

          responseMap.putMap("credentials", mapCredentials(credentials))

          manager.saveCredentials(credentials)
          promise.resolve(responseMap)
        }
      }

    val packageName = reactApplicationContext.packageName
    Log.d("APP_ID", packageName)
    val activity: Activity? = currentActivity
    if (activity != null) {
      // getIdentifier returns 0 when the app defines no com_auth0_audience string, and then no
      // audience is sent.
      val resId = activity.resources.getIdentifier("com_auth0_audience", "string", activity.packageName)
      Log.d("LOGIN", resId.toString())

      // The scheme is the package name, so the callback URL registered with Auth0 must use it.
      // offline_access asks for a refresh token, which the credentials manager uses to renew.
      // prompt=login makes the authorization server show its login page even when a browser
      // session exists.
      val loginFlow = WebAuthProvider
        .login(account)
        .withScheme(reactApplicationContext.packageName)
        .withScope("openid profile email offline_access")
        .withParameters(mapOf("prompt" to "login"))
      // The builder is changed in place, so the audience set here is part of the flow started
      // below.
      if (resId != 0) {
        loginFlow.withAudience(activity.getString(resId))
      }
      loginFlow
        .start(activity, callback)
    } else {
      // Without a current activity no flow can start, so the promise is settled here.
      val error = RuntimeException("No current activity")
      promise.reject("400", getUserFriendlyErrorMessage(error), error)
    }
  }

  /**
   * Performs SSO login flow with promise resolver
   */
  @ReactMethod
  fun loginSSOWithResolver(promise: Promise) {

    // Same callback as the plain login: code 400 on failure, and on success the credentials are
    // saved before resolving.
    val callback: Callback<Credentials, AuthenticationException> =
      object : Callback<Credentials, AuthenticationException> {
        override fun onFailure(exception: AuthenticationException) {
          val friendlyMessage = getUserFriendlyErrorMessage(exception)
          promise.reject("400", friendlyMessage, exception)
        }

        override fun onSuccess(credentials: Credentials) {
          val responseMap = Arguments.createMap()
          responseMap.putBoolean("success", true)

          responseMap.putMap("credentials", mapCredentials(credentials))

          manager.saveCredentials(credentials)
          promise.resolve(responseMap)
        }
      }
    val activity: Activity? = currentActivity
    if (activity != null) {
      val resId = activity.resources.getIdentifier("com_auth0_audience", "string", activity.packageName)
      // Unlike loginWithResolver, no prompt parameter is sent, so an existing browser session at
      // Auth0 can sign the user in without showing the login page.
      val loginFlow = WebAuthProvider
        .login(account)
        .withScheme(reactApplicationContext.packageName)
        .withScope("openid profile email offline_access")
      if (resId != 0) {
        loginFlow.withAudience(activity.getString(resId))
      }
      loginFlow
        .start(activity, callback)
    } else {
      val error = RuntimeException("No current activity")
      promise.reject("400", getUserFriendlyErrorMessage(error), error)
    }
  }

  /**
   * Performs logout flow with promise resolver
   */
  @ReactMethod
  fun logoutWithResolver(promise: Promise) {
    // Logout failures are rejected with code 401 rather than the 400 used by login.
    val callback: Callback<Void, AuthenticationException> = object : Callback<Void, AuthenticationException> {
      override fun onSuccess(void: Void?) {
        val responseMap = Arguments.createMap()
        responseMap.putBoolean("success", true)
        promise.resolve(responseMap)
      }

      override fun onFailure(exception: AuthenticationException) {
        val friendlyMessage = getUserFriendlyErrorMessage(exception)
        promise.reject("401", friendlyMessage, exception)
      }
    }

    // Local credentials are cleared before the browser logout and whatever its outcome, so a
    // failed or impossible web logout still leaves the app signed out locally.
    manager.clearCredentials()
    val activity: Activity? = currentActivity
    if (activity != null) {
      WebAuthProvider
        .logout(account)
        .withScheme(reactApplicationContext.packageName)
        .start(activity, callback)
    } else {
      val error = RuntimeException("No current activity")
      promise.reject("401", getUserFriendlyErrorMessage(error), error)
    }
  }

  /**
   * Performs logoutWithSSO flow with promise resolver
   */
  @ReactMethod
  fun logoutWithSSOWithResolver(promise: Promise) {
    // Same flow as logoutWithResolver: local credentials are cleared first, then the browser
    // logout starts with the package-name scheme.
    val callback: Callback<Void, AuthenticationException> = object : Callback<Void, AuthenticationException> {
      override fun onSuccess(void: Void?) {
        val responseMap = Arguments.createMap()
        responseMap.putBoolean("success", true)
        promise.resolve(responseMap)
      }

      override fun onFailure(exception: AuthenticationException) {
        val friendlyMessage = getUserFriendlyErrorMessage(exception)
        promise.reject("401", friendlyMessage, exception)
      }
    }

    manager.clearCredentials()
    val activity: Activity? = currentActivity
    if (activity != null) {
      WebAuthProvider
        .logout(account)
        .withScheme(reactApplicationContext.packageName)
        .start(activity, callback)
    } else {
      val error = RuntimeException("No current activity")
      promise.reject("401", getUserFriendlyErrorMessage(error), error)
    }
  }

  /**
   * Never rejects: the answer is carried by the success flag, with a message only when the manager
   * holds no valid credentials.
   */
  @ReactMethod
  fun isLoggedWithResolver(promise: Promise) {
    if (manager.hasValidCredentials()) {
      val responseMap = Arguments.createMap()
      responseMap.putBoolean("success", true)
      promise.resolve(responseMap)
    } else {
      val responseMap = Arguments.createMap()
      responseMap.putBoolean("success", false)
      responseMap.putString("message", "Not user logged in")
      promise.resolve(responseMap)
    }
  }

  @ReactMethod
  fun getUserInfoWithResolver(promise: Promise) {
    // Without valid stored credentials the promise resolves with success false instead of
    // rejecting, matching isLoggedWithResolver.
    if (!manager.hasValidCredentials()) {
      val responseMap = Arguments.createMap()
      responseMap.putBoolean("success", false)
      responseMap.putString("message", "Not user logged in")
      promise.resolve(responseMap)
      return
    }
    // Two steps: the manager returns the stored credentials, then their access token is sent to
    // the user-info endpoint. The promise settles in exactly one of the three callbacks below.
    val callback: Callback<Credentials, CredentialsManagerException> =
      object : Callback<Credentials, CredentialsManagerException> {
        override fun onSuccess(credentials: Credentials) {
          authentication
            .userInfo(credentials.accessToken)
            .start(object : Callback<UserProfile, AuthenticationException> {
              override fun onSuccess(profile: UserProfile) {
                val responseMap = Arguments.createMap()
                responseMap.putBoolean("success", true)
                responseMap.putMap("user", mapUserProfile(profile))
                promise.resolve(responseMap)
              }

              override fun onFailure(exception: AuthenticationException) {
                val friendlyMessage = getUserFriendlyErrorMessage(exception)
                // Clear credentials for certain authentication errors
                if (exception.message?.contains("unauthorized") == true || exception.message?.contains("invalid_token") == true) {
                  manager.clearCredentials()
                }
                promise.reject("403", friendlyMessage, exception)
              }
            })
        }

        // Any failure to obtain credentials clears them, so the next isLoggedWithResolver call
        // reports false.
        override fun onFailure(exception: CredentialsManagerException) {
          val friendlyMessage = getUserFriendlyErrorMessage(exception)
          manager.clearCredentials()
          promise.reject("403", friendlyMessage, exception)
        }
      }

    // The arguments are the scope, a minimum remaining lifetime of 0, no extra parameters and true
    // to force a refresh. Each call therefore renews the tokens through the refresh token before
    // the profile is fetched.
    manager.getCredentials("openid profile email offline_access", 0, emptyMap(), true, callback)
  }

  @ReactMethod
  fun getCredentialsWithResolver(promise: Promise) {
    // Unlike getUserInfoWithResolver, missing credentials here reject with code 403 and the raw
    // message instead of resolving.
    if (!manager.hasValidCredentials()) {
      promise.reject("403", "Not user logged in", RuntimeException("Not user logged in"))
      return
    }
    val callback: Callback<Credentials, CredentialsManagerException> =
      object : Callback<Credentials, CredentialsManagerException> {
        // As in getUserInfoWithResolver, a manager failure clears the stored credentials before
        // rejecting with 403.
        override fun onFailure(exception: CredentialsManagerException) {
          val friendlyMessage = getUserFriendlyErrorMessage(exception)
          manager.clearCredentials()
          promise.reject("403", friendlyMessage, exception)
        }

        override fun onSuccess(credentials: Credentials) {
          // We have Credentials
          val responseMap = Arguments.createMap()
          responseMap.putBoolean("success", true)
          responseMap.putMap("credentials", mapCredentials(credentials))
          promise.resolve(responseMap)
        }
      }
    // Same forced-refresh request as getUserInfoWithResolver, so JS receives freshly renewed
    // tokens rather than the ones saved at login.
    manager.getCredentials("openid profile email offline_access", 0, emptyMap(), true, callback)
  }

  companion object {
    /**
     * Must match the module name the JS side uses to look up this native module.
     */
    const val NAME: String = "JalbeRix"
  }
}

/*
 * Stand-in for Auth0's results: credentials, and a user's profile.
 */
package com.auth0.android.result

import java.util.Date

class Credentials(
    val idToken: String,
    val accessToken: String,
    val type: String,
    val refreshToken: String?,
    val expiresAt: Date,
    val scope: String?,
    val recoveryCode: String? = null
)

class UserProfile(
    val name: String?,
    val givenName: String?,
    val familyName: String?,
    val nickname: String?,
    val pictureURL: String?,
    val email: String?,
    val isEmailVerified: Boolean?,
    val extraInfo: Map<String, Any>
)

/*
 * Stand-in for Firebase Cloud Messaging, a push service: the device's token, which deleteToken
 * drops.
 */
package com.google.firebase.messaging

import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile
    var token: String? = UUID.randomUUID().toString()
        private set

    fun deleteToken() {
        token = null
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}

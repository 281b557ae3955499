/*
 * Turns push registration into store actions. Register sends the token together with the session
 * id as it stands at call time. Unregister adapts the caller's single-argument callback to the
 * two-argument callback that a Request needs.
 */
package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.core.actions.RegisterDevice
import com.solvidor.clientcore.core.actions.UnregisterDevice
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store

/**
 * Both calls only dispatch an action; their outcomes arrive later through the callbacks.
 */
interface PushAPI {
    /** Registers this device's push token for the session; the callback gets the device id. */
    fun registerDevicePushToken(token: String, callback: (Exception?, String?) -> Unit)

    fun unregisterDevicePushToken(deviceId: String, callback: (Exception?) -> Unit)
}

internal class PushAPIImpl(private val store: Store, private val sessionAPI: SessionAPI) : PushAPI {
    override fun registerDevicePushToken(token: String, callback: (Exception?, String?) -> Unit) {
        // sessionId is read when this runs; before a session exists it is null, and org.json's put
        // drops a null value, so the body then carries no "session" key.
        store.dispatch(Action(RegisterDevice(token, sessionAPI.sessionId, callback)))
    }

    override fun unregisterDevicePushToken(deviceId: String, callback: (Exception?) -> Unit) {
        // The Unit result is discarded and only the error reaches the caller.
        store.dispatch(Action(UnregisterDevice(deviceId) { error, _ -> callback(error) }))
    }
}

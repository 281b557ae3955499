package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.core.actions.SocketEvent
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store
import org.json.JSONObject

interface EventAPI {
    /** Emits an event on the session's socket; the callback gets the server's acknowledgement. */
    fun sendEvent(type: String, body: JSONObject, callback: (Exception?, JSONObject?) -> Unit)
}

internal class EventAPIImpl(private val store: Store) : EventAPI {
    override fun sendEvent(type: String, body: JSONObject, callback: (Exception?, JSONObject?) -> Unit) {
        store.dispatch(Action(SocketEvent(type, body, callback)))
    }
}

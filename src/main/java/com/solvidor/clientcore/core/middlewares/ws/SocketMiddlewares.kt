/*
 * Connects the store to the socket through three middlewares. The connection middleware makes
 * itself the socket's delegate, so every socket event enters the store as an action. It also opens
 * the socket for a session request and answers that request when the server reports the session,
 * or when the socket fails or closes first. The parse middleware replaces each raw message with a
 * typed event action. The emit middleware sends socket requests tagged with their meta id and
 * matches the server's ack or error back to them by that id.
 */
package com.solvidor.clientcore.core.middlewares.ws

import com.solvidor.clientcore.core.actions.CallAnswered
import com.solvidor.clientcore.core.actions.CallCancelled
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.CallInvite
import com.solvidor.clientcore.core.actions.CreateSession
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.RequestFailed
import com.solvidor.clientcore.core.actions.SessionCreated
import com.solvidor.clientcore.core.actions.SocketAck
import com.solvidor.clientcore.core.actions.SocketClosed
import com.solvidor.clientcore.core.actions.SocketFailed
import com.solvidor.clientcore.core.actions.SocketMessage
import com.solvidor.clientcore.core.actions.SocketNack
import com.solvidor.clientcore.core.actions.SocketOpened
import com.solvidor.clientcore.core.actions.SocketRequest
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.api.errors.NotConnectedError
import com.solvidor.clientcore.core.api.errors.ServerError
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.Middleware
import com.solvidor.clientcore.core.middlewares.clientIdentification
import com.solvidor.clientcore.core.reducers.ConfigReducer
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable
import com.solvidor.clientcore.redux.Store
import com.solvidor.clientcore.redux.unitAction
import org.json.JSONObject

/**
 * Parses what the server sends into actions; the parsed action goes on in the message's place.
 */
internal fun socketEventParseMiddleware(store: Store, logger: TopicLoggerAdapter): Middleware = { next ->
    { action ->
        val message = action.body as? SocketMessage
        // Only raw socket messages are parsed; every other action passes through untouched.
        if (message == null) {
            next(action)
        } else {
            // Text that is not JSON, or that has no type, throws here before any later middleware
            // sees the message.
            val json = JSONObject(message.text)
            // A message without a body object is parsed against an empty one, so optional fields
            // read as empty strings.
            val body = json.optJSONObject("body") ?: JSONObject()
            // Read for every event; ack, error and session events ignore it, and it is empty when
            // absent.
            val callId = body.optString("callId")
            // A missing required field in a known event, or a status that is not a LegStatus name,
            // throws rather than yielding a partial event.
            val event = when (val type = json.getString("type")) {
                "ack" -> SocketAck(json.getString("rid"), body)
                "error" -> SocketNack(json.getString("rid"), body.optString("message"))
                "session:created" -> SessionCreated(body)
                "call:invite" -> CallInvite(callId, body.getString("from"), body.getString("to"), body.getString("offer"))
                "call:answered" -> CallAnswered(callId, body.getString("answer"))
                "call:cancel" -> CallCancelled(callId, body.getString("reason"))
                "call:hangup" -> CallHungUp(callId, body.getString("reason"))
                "leg:status" -> LegStatusChanged(callId, LegStatus.valueOf(body.getString("status")))
                else -> null.also { logger.e("Unknown event $type") }
            }
            // The event keeps the message's meta; an unknown type continues as unitAction in place
            // of the message.
            next(event?.let { Action(it, action.meta) } ?: unitAction)
        }
    }
}

/**
 * Opens the socket for [CreateSession], and answers the request when the server's session is
 * made or the socket fails first.
 */
internal class SocketConnectionMiddleware(
    private val store: Store,
    private val socket: SocketClient,
    private val logger: TopicLoggerAdapter
) : Middleware {
    /**
     * At most one CreateSession awaits the server; a later one replaces it.
     */
    private var pending: Action<*>? = null

    /**
     * Set at construction, replacing any delegate already on the socket; socket callbacks reach
     * the middlewares only as dispatched actions.
     */
    init {
        socket.delegate = object : SocketClientDelegate {
            override fun onOpen() = store.dispatch(Action(SocketOpened))
            override fun onMessage(text: String) = store.dispatch(Action(SocketMessage(text)))
            override fun onClose(code: Int, reason: String) = store.dispatch(Action(SocketClosed(code, reason)))
            override fun onFailure(error: Exception) = store.dispatch(Action(SocketFailed(error)))
        }
    }

    /**
     * With nothing pending this does nothing, so a failure or close after the session was answered
     * is not turned into another outcome.
     */
    private fun answer(outcome: (Action<*>) -> Actionable) {
        val request = pending ?: return
        // Cleared before dispatching, so an outcome that leads back here cannot answer the same
        // request twice.
        pending = null
        store.dispatch(Action(outcome(request), request.meta))
    }

    override fun invoke(next: (Action<*>) -> Action<*>): (Action<*>) -> Action<*> = { action ->
        val result = next(action)
        when (val body = action.body) {
            is CreateSession -> {
                // Stored before connecting, so a failure reported during connect still finds it.
                pending = action
                val config = store.getState(ConfigReducer::class)
                val url = config.apiUrl.replaceFirst("http", "ws") +
                    "/v1/ws?websocket_invites=${config.enableWebsocketInvites}"
                logger.d("Connecting to $url")
                // The token comes from the action, because the session state gets it only once the
                // session is created.
                socket.connect(url, mapOf("Authorization" to "Bearer ${body.token}", "X-Client" to clientIdentification))
            }
            is SessionCreated -> answer { RequestCompleted(it.body, body.body) }
            is SocketFailed -> answer { RequestFailed(it.body, body.error) }
            is SocketClosed -> answer { RequestFailed(it.body, ServerError("Socket closed: ${body.reason}")) }
        }
        result
    }
}

/**
 * Emits each [SocketRequest] with its meta id as "rid", and turns the server's acknowledgement
 * into the request's outcome.
 */
internal class SocketEmitMiddleware(
    private val store: Store,
    private val socket: SocketClient,
    private val logger: TopicLoggerAdapter
) : Middleware {
    /**
     * Requests emitted and not yet answered, by meta id; an ack or error whose rid is not here is
     * ignored.
     */
    private val pending = mutableMapOf<String, Action<*>>()

    override fun invoke(next: (Action<*>) -> Action<*>): (Action<*>) -> Action<*> = { action ->
        val result = next(action)
        when (val body = action.body) {
            is SocketRequest -> {
                // The rid carries the meta id, which the server's ack or error echoes back.
                val text = JSONObject().put("type", body.event).put("rid", action.meta.id).put("body", body.json)
                // Registered before emit and removed again if emit fails, so only queued requests
                // wait for an answer.
                pending[action.meta.id] = action
                if (!socket.emit(text.toString())) {
                    pending.remove(action.meta.id)
                    // A request that cannot be queued fails at once with NotConnectedError.
                    store.dispatch(Action(RequestFailed(body, NotConnectedError()), action.meta))
                }
            }
            is SocketAck -> pending.remove(body.rid)?.let {
                // The outcome carries the original body and meta, so anything keyed by that meta
                // id finds its request.
                store.dispatch(Action(RequestCompleted(it.body, body.body), it.meta))
            }
            is SocketNack -> pending.remove(body.rid)?.let {
                logger.e("${body.rid} refused: ${body.message}")
                // The server's message becomes a ServerError on the request.
                store.dispatch(Action(RequestFailed(it.body, ServerError(body.message)), it.meta))
            }
        }
        result
    }
}

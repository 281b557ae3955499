/*
 * Holds the configuration, session and last-remote-event states. Configuration changes only by
 * SetConfig. The session is filled when a CreateSession request completes and cleared when the
 * session is lost. The event state keeps only the latest call or session event.
 */
package com.solvidor.clientcore.core.reducers

import com.solvidor.clientcore.core.actions.CallCancelled
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.CallInvite
import com.solvidor.clientcore.core.actions.CreateSession
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.SessionLost
import com.solvidor.clientcore.core.actions.SetConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable
import com.solvidor.clientcore.redux.Reducer

// Each reducer changes the copy it is given and returns it when the action is its own, and
// returns null otherwise.

data class ConfigState(
    var apiUrl: String = ClientConfigRegion.US.apiUrl,
    var enableWebsocketInvites: Boolean = false
)

class ConfigReducer(logger: TopicLoggerAdapter?) : Reducer<ConfigState>(logger) {
    override var state = ConfigState()

    /**
     * The shallow copy is enough, as both fields are immutable values.
     */
    override fun copyState() = state.copy()

    override fun reduce(action: Action<*>, state: ConfigState): ConfigState? {
        // Any other action returns null here.
        val config = (action.body as? SetConfig)?.config ?: return null
        // Both fields are replaced together, so a config without invites turns them off.
        state.apiUrl = config.apiUrl
        state.enableWebsocketInvites = config.enableWebsocketInvites
        return state
    }
}

data class SessionState(var id: String? = null, var token: String? = null, var user: String? = null)

class SessionReducer(logger: TopicLoggerAdapter?) : Reducer<SessionState>(logger) {
    override var state = SessionState()

    override fun copyState() = state.copy()

    override fun reduce(action: Action<*>, state: SessionState): SessionState? {
        val body = action.body
        when {
            // Only a completed CreateSession fills the session; a reply body must carry id or
            // getString throws, while a missing user reads as an empty string.
            body is RequestCompleted && body.request is CreateSession -> {
                state.id = body.body?.getString("id")
                state.user = body.body?.optString("user")
                // The token is taken from the request that made the session.
                state.token = body.request.token
            }
            // A lost session clears all three fields, so a null id afterwards means there is no
            // session.
            body is SessionLost -> {
                state.id = null
                state.user = null
                state.token = null
            }
            else -> return null
        }
        return state
    }
}

/** The last event for the listeners: the server's, or this side's own end of a call. */
data class RemoteEventState(var lastEvent: Actionable? = null)

class RemoteEventReducer(logger: TopicLoggerAdapter?) : Reducer<RemoteEventState>(logger) {
    override var state = RemoteEventState()

    override fun copyState() = state.copy()

    /**
     * Only the latest of these events is kept; each new one overwrites the last.
     */
    override fun reduce(action: Action<*>, state: RemoteEventState): RemoteEventState? {
        when (val body = action.body) {
            is CallInvite, is CallCancelled, is CallHungUp, is LegStatusChanged, is SessionLost -> state.lastEvent = body
            else -> return null
        }
        return state
    }
}

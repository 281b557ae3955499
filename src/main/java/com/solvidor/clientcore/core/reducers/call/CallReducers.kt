/*
 * Tracks calls, pending invites and media events from the actions that start and end them. Calls
 * enter as ringing: outbound when a CreateCall completes, inbound on an invite. A leg update
 * changes a call's status, and a hangup, a cancel or an ended leg removes the call. Invites leave
 * on the same end events, so an answer finds the offer only while the call is live. The media
 * state keeps each leg's latest stats and connection state, and nothing removes them.
 */
package com.solvidor.clientcore.core.reducers.call

import com.solvidor.clientcore.core.actions.CallCancelled
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.CallInvite
import com.solvidor.clientcore.core.actions.CreateCall
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.MediaConnectionStateChanged
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.RtcStatsReceived
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Reducer

/**
 * A call's direction is fixed when it enters; a leg update replaces only its status.
 */
data class CallState(val direction: CallDirection, val status: LegStatus)

/** The calls under way, by call id; a call leaves when it ends. */
data class CallsState(val calls: MutableMap<String, CallState> = mutableMapOf())

class CallReducer(logger: TopicLoggerAdapter?) : Reducer<CallsState>(logger) {
    override var state = CallsState()

    /**
     * Copies the map so reduce can change the copy while the current state keeps its own; the
     * read-only CallState values are shared.
     */
    override fun copyState() = CallsState(state.calls.toMutableMap())

    override fun reduce(action: Action<*>, state: CallsState): CallsState? {
        val calls = state.calls
        when (val body = action.body) {
            is RequestCompleted -> if (body.request is CreateCall) {
                // The reply's id becomes the call's key; a completion without a body throws.
                calls[body.body!!.getString("id")] = CallState(CallDirection.outbound, LegStatus.ringing)
            } else return null
            is CallInvite -> calls[body.callId] = CallState(CallDirection.inbound, LegStatus.ringing)
            is LegStatusChanged -> if (body.ended) {
                // The event itself decides whether the leg ended; if it did, the call is removed
                // whatever its status.
                calls.remove(body.callId)
            } else {
                // A status for an unknown call id is ignored rather than creating a call.
                calls[body.callId]?.let { calls[body.callId] = it.copy(status = body.status) }
            }
            is CallHungUp -> calls.remove(body.callId)
            is CallCancelled -> calls.remove(body.callId)
            else -> return null
        }
        return state
    }
}

/** Invites not yet ended, by call id; answering one reads its offer here. */
data class InvitesState(val invites: MutableMap<String, CallInvite> = mutableMapOf())

class InviteReducer(logger: TopicLoggerAdapter?) : Reducer<InvitesState>(logger) {
    override var state = InvitesState()

    /**
     * The invites are copied into a new map, as in the call state.
     */
    override fun copyState() = InvitesState(state.invites.toMutableMap())

    override fun reduce(action: Action<*>, state: InvitesState): InvitesState? {
        // A second invite with the same call id replaces the first; a leg status that has not
        // ended returns null.
        when (val body = action.body) {
            is CallInvite -> state.invites[body.callId] = body
            is CallCancelled -> state.invites.remove(body.callId)
            is CallHungUp -> state.invites.remove(body.callId)
            is LegStatusChanged -> if (body.ended) state.invites.remove(body.callId) else return null
            else -> return null
        }
        return state
    }
}

/** The latest stats and media connection state of each leg. */
data class MediaEventState(
    val stats: MutableMap<String, RTCStats> = mutableMapOf(),
    val connectionStates: MutableMap<String, MediaConnectionState> = mutableMapOf()
)

class MediaEventReducer(logger: TopicLoggerAdapter?) : Reducer<MediaEventState>(logger) {
    override var state = MediaEventState()

    /**
     * Both maps are copied; no action removes an entry, so a leg's last stats stay after its call
     * ends.
     */
    override fun copyState() = MediaEventState(state.stats.toMutableMap(), state.connectionStates.toMutableMap())

    override fun reduce(action: Action<*>, state: MediaEventState): MediaEventState? {
        when (val body = action.body) {
            is RtcStatsReceived -> state.stats[body.id] = body.stats
            is MediaConnectionStateChanged -> state.connectionStates[body.id] = body.state
            else -> return null
        }
        return state
    }
}

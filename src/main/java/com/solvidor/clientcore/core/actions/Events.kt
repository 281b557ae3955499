/*
 * Declares the actions that config changes, the socket, the server and the media client put into
 * the store. Socket lifecycle events, parsed server messages and media reports each get their own
 * type. Most are data classes and compare by value, while SocketAck is a plain class and compares
 * by identity.
 */
package com.solvidor.clientcore.core.actions

import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.core.reducers.ConfigState
import com.solvidor.clientcore.core.reducers.call.RTCStats
import com.solvidor.clientcore.redux.Actionable
import org.json.JSONObject

/**
 * Carries a whole ConfigState, not a single changed field.
 */
data class SetConfig(val config: ConfigState) : Actionable

// The socket's own events.
object SocketOpened : Actionable
data class SocketMessage(val text: String) : Actionable
data class SocketClosed(val code: Int, val reason: String) : Actionable
/**
 * Holds the exception itself, so handlers can read its type and message.
 */
data class SocketFailed(val error: Exception) : Actionable

/** The socket was lost while a session was up. */
data class SessionLost(val reason: String) : Actionable

// What the server sends, parsed.
class SocketAck(val rid: String, val body: JSONObject) : Actionable
/**
 * rid ties the refusal to the request it answers, as it does for SocketAck.
 */
data class SocketNack(val rid: String, val message: String) : Actionable
data class SessionCreated(val body: JSONObject) : Actionable
data class CallInvite(val callId: String, val from: String, val to: String, val offer: String) : Actionable
data class CallAnswered(val callId: String, val answer: String) : Actionable
data class CallCancelled(val callId: String, val reason: String) : Actionable
data class CallHungUp(val callId: String, val reason: String) : Actionable
/**
 * ended is true only for completed or rejected; for example, a status of answered gives false and
 * rejected gives true.
 */
data class LegStatusChanged(val callId: String, val status: LegStatus) : Actionable {
    /** The call is over for every party. */
    val ended get() = status == LegStatus.completed || status == LegStatus.rejected
}

// What the media client reports.
data class RtcStatsReceived(val id: String, val stats: RTCStats) : Actionable
/**
 * id names the media, as in RtcStatsReceived.
 */
data class MediaConnectionStateChanged(val id: String, val state: MediaConnectionState) : Actionable

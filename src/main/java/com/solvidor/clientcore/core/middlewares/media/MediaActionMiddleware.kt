/*
 * Drives the media client from store actions, always after the rest of the chain has seen each
 * one. An outbound call starts from a ServerCall: the offer the media client creates is dispatched
 * as CreateCall under the same meta. The leg-id setter it returns is kept by meta id until the
 * CreateCall's completion supplies the server's call id. Answering reads the stored invite's offer
 * and sends the answer as a socket event. Mute results and media failures come back as request
 * outcomes, and a hang-up, a cancel or an ended leg stops the media.
 */
package com.solvidor.clientcore.core.middlewares.media

import com.solvidor.clientcore.core.actions.AnswerCall
import com.solvidor.clientcore.core.actions.CallAnswered
import com.solvidor.clientcore.core.actions.CallCancelled
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.CreateCall
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.Mute
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.RequestFailed
import com.solvidor.clientcore.core.actions.ServerCall
import com.solvidor.clientcore.core.actions.SocketEvent
import com.solvidor.clientcore.core.api.errors.CallNotFound
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.Middleware
import com.solvidor.clientcore.core.reducers.call.InviteReducer
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable
import com.solvidor.clientcore.redux.Store
import org.json.JSONObject

/**
 * The stats interval, in milliseconds, used for every leg.
 */
private const val STATS_INTERVAL_MS = 1000

/**
 * Runs the media side of calls once the rest of the chain has seen each action: the offer before
 * a call is created, the answer to an invite, mute, and the end of a call's media.
 */
internal fun mediaActionMiddleware(store: Store, media: MediaClient, logger: TopicLoggerAdapter): Middleware {
    // Each outbound call's leg-id setter, until the server gives the call its id.
    val legIdSetters = mutableMapOf<String, (String) -> Unit>()

    // Reports the end of an action as the completion or failure of that same body under its meta,
    // so whatever waits on that meta id is answered.
    fun outcome(action: Action<*>, error: Exception?) {
        val body: Actionable = if (error == null) RequestCompleted(action.body, null) else RequestFailed(action.body, error)
        store.dispatch(Action(body, action.meta))
    }

    // Stats start only once a leg has its call id, and a failure to start them is only logged.
    fun startStats(callId: String) = media.enableRtcStatsCollection(callId, STATS_INTERVAL_MS) { error ->
        error?.let { logger.e("No stats for $callId: $it") }
    }

    // A failure to stop media is only logged; the call's state is left to the reducers.
    fun stop(callId: String) = media.disableMedia(callId) { error -> error?.let { logger.e("disableMedia $callId: $it") } }

    return { next ->
        { action ->
            val result = next(action)
            // Each branch starts asynchronous media work whose closure dispatches later; the
            // chain's result is returned unchanged.
            when (val body = action.body) {
                is ServerCall -> media.enableMediaOutbound { error, offer, setLegId ->
                    if (error != null || offer == null) {
                        // With no offer, the ServerCall fails and no CreateCall is sent.
                        outcome(action, error ?: IllegalStateException("No offer"))
                    } else {
                        // The setter is kept until the CreateCall under this meta id completes or
                        // fails, and either outcome removes it, so the map holds only calls still
                        // waiting on the server.
                        legIdSetters[action.meta.id] = setLegId
                        store.dispatch(Action(CreateCall(body.context, offer), action.meta))
                    }
                }
                is RequestCompleted -> if (body.request is CreateCall) {
                    // The reply must carry a body with an id, or this line throws.
                    val callId = body.body!!.getString("id")
                    // Hands the call id to the media client so the leg is keyed by it; a
                    // completion with no stored setter still starts stats.
                    legIdSetters.remove(action.meta.id)?.invoke(callId)
                    startStats(callId)
                }
                is RequestFailed -> legIdSetters.remove(action.meta.id)
                is AnswerCall -> {
                    // The offer comes from the stored invite; a cancel, hangup or ended leg
                    // removes it, leaving null.
                    val invite = store.getState(InviteReducer::class).invites[body.callId]
                    if (invite == null) {
                        // The AnswerCall fails with CallNotFound rather than starting media
                        // without an offer.
                        outcome(action, CallNotFound(body.callId))
                    } else {
                        media.enableMediaInbound(body.callId, invite.offer) { error, answer ->
                            if (error != null || answer == null) {
                                outcome(action, error ?: IllegalStateException("No answer"))
                            } else {
                                // The answer's acknowledgement completes the AnswerCall, whose meta it shares.
                                val json = JSONObject().put("callId", body.callId).put("answer", answer)
                                store.dispatch(Action(SocketEvent("call:answer", json, null), action.meta))
                                // Stats start once the answer is dispatched, without waiting for
                                // its acknowledgement.
                                startStats(body.callId)
                            }
                        }
                    }
                }
                is CallAnswered -> media.processAnswer(body.callId, body.answer) { error ->
                    error?.let { logger.e("processAnswer ${body.callId}: $it") }
                }
                is Mute -> if (body.muted) {
                    // The closure's result, null or an error, becomes the Mute action's outcome.
                    media.mute(body.callId) { outcome(action, it) }
                } else {
                    media.unmute(body.callId) { outcome(action, it) }
                }
                is CallHungUp -> stop(body.callId)
                is CallCancelled -> stop(body.callId)
                is LegStatusChanged -> if (body.ended) stop(body.callId)
            }
            result
        }
    }
}

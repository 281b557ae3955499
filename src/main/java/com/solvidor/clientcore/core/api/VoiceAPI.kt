/*
 * Maps each call control onto the store in one of two ways. serverCall, answer, mute, unmute and
 * getLeg dispatch Request actions for middleware to handle. Reject, hangup and earmuff are emitted
 * as socket events through EventAPI, with a body of callId plus any extra fields. After a
 * successful reject or hangup, a local CallHungUp is dispatched before the caller's callback runs,
 * so the call ends on this side without waiting for the server to report it.
 */
package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.core.actions.AnswerCall
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.GetLeg
import com.solvidor.clientcore.core.actions.Mute
import com.solvidor.clientcore.core.actions.ServerCall
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store
import org.json.JSONObject

interface VoiceAPI {
    /** Calls context["to"]; the callback gets the call id. */
    fun serverCall(context: Map<String, String>, callback: (Exception?, String?) -> Unit)
    /**
     * These controls give back only an error, or null on success.
     */
    fun answer(callId: String, callback: (Exception?) -> Unit)
    fun reject(callId: String, callback: (Exception?) -> Unit)
    fun hangup(callId: String, callback: (Exception?) -> Unit)
    fun mute(callId: String, callback: (Exception?) -> Unit)
    fun unmute(callId: String, callback: (Exception?) -> Unit)
    fun enableEarmuff(callId: String, callback: (Exception?) -> Unit)
    fun disableEarmuff(callId: String, callback: (Exception?) -> Unit)
    fun getLeg(callId: String, callback: (Exception?, Leg?) -> Unit)
}

internal class VoiceAPIImpl(
    private val store: Store,
    private val eventAPI: EventAPI,
    logger: LoggerAdapter
) : VoiceAPI {
    /**
     * Every line this class logs is tagged with the API topic.
     */
    private val logger = logger.withTopic(Topic.Api)

    /**
     * extra runs on the body after callId is set; for example, enableEarmuff on "c1" sends
     * {"callId":"c1","enabled":true}. The acknowledgement's body is discarded.
     */
    private fun send(type: String, callId: String, callback: (Exception?) -> Unit, extra: JSONObject.() -> Unit = {}) {
        logger.d("$type $callId")
        eventAPI.sendEvent(type, JSONObject().put("callId", callId).apply(extra)) { error, _ -> callback(error) }
    }

    /** Once this side's own reject or hangup succeeds, the call ends here too, as a [CallHungUp]. */
    private fun ended(callId: String, reason: String, callback: (Exception?) -> Unit): (Exception?) -> Unit = { error ->
        if (error == null) store.dispatch(Action(CallHungUp(callId, reason)))
        callback(error)
    }

    override fun serverCall(context: Map<String, String>, callback: (Exception?, String?) -> Unit) {
        store.dispatch(Action(ServerCall(context, callback)))
    }

    override fun answer(callId: String, callback: (Exception?) -> Unit) {
        store.dispatch(Action(AnswerCall(callId) { error, _ -> callback(error) }))
    }

    /**
     * The reason "local_reject" marks the end as coming from this side.
     */
    override fun reject(callId: String, callback: (Exception?) -> Unit) = send("call:reject", callId, ended(callId, "local_reject", callback))

    /**
     * The reason "local_hangup" marks the end as coming from this side.
     */
    override fun hangup(callId: String, callback: (Exception?) -> Unit) = send("call:hangup", callId, ended(callId, "local_hangup", callback))

    /**
     * Mute and unmute share one Mute action and differ only in the muted flag.
     */
    override fun mute(callId: String, callback: (Exception?) -> Unit) {
        store.dispatch(Action(Mute(callId, true) { error, _ -> callback(error) }))
    }

    override fun unmute(callId: String, callback: (Exception?) -> Unit) {
        store.dispatch(Action(Mute(callId, false) { error, _ -> callback(error) }))
    }

    /**
     * Both earmuff directions use the event "leg:earmuff" and differ only in the enabled field.
     */
    override fun enableEarmuff(callId: String, callback: (Exception?) -> Unit) =
        send("leg:earmuff", callId, callback) { put("enabled", true) }

    override fun disableEarmuff(callId: String, callback: (Exception?) -> Unit) =
        send("leg:earmuff", callId, callback) { put("enabled", false) }

    /**
     * The callback gets the Leg that GetLeg.result reads from the server's reply.
     */
    override fun getLeg(callId: String, callback: (Exception?, Leg?) -> Unit) {
        store.dispatch(Action(GetLeg(callId, callback)))
    }
}

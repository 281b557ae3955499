package com.solvidor.clientcore.core.actions

import com.solvidor.clientcore.core.api.Leg
import com.solvidor.clientcore.core.api.LegChannel
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.middlewares.http.HTTPClient.HTTPMethod
import com.solvidor.clientcore.redux.Actionable
import org.json.JSONObject

/**
 * A request whose outcome reaches its callback once: a [RequestCompleted] or [RequestFailed] with
 * the request action's meta id, or an [ErrorReport] of the request.
 */
abstract class Request<R>(val callback: ((Exception?, R?) -> Unit)?) : Actionable {
    /** The caller's result from the server's reply. */
    open fun result(body: JSONObject?): R? = null

    /**
     * Calls back with the error, or the result read from body; settled runs between the two, so
     * a reply that cannot be read throws before it.
     */
    fun respond(error: Exception?, body: JSONObject?, settled: () -> Unit) {
        val value = if (error == null) result(body) else null
        settled()
        callback?.invoke(error, value)
    }
}

/** Sent by the HTTP middleware to the configured server. */
interface HttpRequest : Actionable {
    val verb: HTTPMethod
    val path: String
    val json: JSONObject? get() = null
}

/** Emitted on the socket by the emit middleware; the server acknowledges it. */
interface SocketRequest : Actionable {
    val event: String
    val json: JSONObject
}

class RequestCompleted(val request: Actionable, val body: JSONObject?) : Actionable

class RequestFailed(val request: Actionable, val error: Exception) : Actionable

class CreateSession(val token: String, callback: (Exception?, String?) -> Unit) : Request<String>(callback) {
    override fun result(body: JSONObject?) = body?.getString("id")
}

/** Makes the outbound media, then a [CreateCall] with its offer. */
class ServerCall(val context: Map<String, String>, callback: (Exception?, String?) -> Unit) :
    Request<String>(callback) {
    override fun result(body: JSONObject?) = body?.getString("id")
}

class CreateCall(context: Map<String, String>, offer: String) : HttpRequest {
    override val verb = HTTPMethod.POST
    override val path = "/v1/calls"
    override val json: JSONObject = JSONObject().put("context", JSONObject(context)).put("offer", offer)
}

/** Answers an invite's offer, then sends the answer as a "call:answer" [SocketEvent]. */
class AnswerCall(val callId: String, callback: (Exception?, Unit?) -> Unit) : Request<Unit>(callback)

class Mute(val callId: String, val muted: Boolean, callback: (Exception?, Unit?) -> Unit) :
    Request<Unit>(callback)

class SocketEvent(override val event: String, override val json: JSONObject, callback: ((Exception?, JSONObject?) -> Unit)?) :
    Request<JSONObject>(callback), SocketRequest {
    override fun result(body: JSONObject?) = body
}

class GetLeg(callId: String, callback: (Exception?, Leg?) -> Unit) : Request<Leg>(callback), HttpRequest {
    override val verb = HTTPMethod.GET
    override val path = "/v1/legs/$callId"

    override fun result(body: JSONObject?) = body?.let {
        Leg(
            it.getString("id"),
            it.getString("conversationId"),
            LegChannel(it.getJSONObject("from").getString("number")),
            LegChannel(it.getJSONObject("to").getString("number")),
            LegStatus.valueOf(it.getString("status"))
        )
    }
}

class RegisterDevice(token: String, sessionId: String?, callback: (Exception?, String?) -> Unit) :
    Request<String>(callback), HttpRequest {
    override val verb = HTTPMethod.POST
    override val path = "/v1/devices"
    override val json: JSONObject = JSONObject().put("token", token).put("session", sessionId)

    override fun result(body: JSONObject?) = body?.getString("id")
}

class UnregisterDevice(deviceId: String, callback: (Exception?, Unit?) -> Unit) : Request<Unit>(callback), HttpRequest {
    override val verb = HTTPMethod.DELETE
    override val path = "/v1/devices/$deviceId"
}

/*
 * Stand-in for the voice API server, which cannot be had: sessions from a well-formed JWT (the
 * user is its sub, and a user goes by that as a number), calls between signed-in users over
 * their WebSockets, legs, devices and session deletion. It runs on OkHttp's MockWebServer.
 */
package com.solvidor.server

import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

class VoiceApiServer {
    private class Session(val id: String, val user: String, val invites: Boolean) {
        var socket: WebSocket? = null
    }

    private class Call(val id: String, val from: Session, val to: String, val invited: List<Session>) {
        val conversationId = UUID.randomUUID().toString()
        var status = "ringing"
        var earmuffed = false
        val parties get() = listOf(from) + invited
    }

    private val server = MockWebServer()
    private val sessions = mutableMapOf<String, Session>()
    private val calls = mutableMapOf<String, Call>()
    private val devices = mutableMapOf<String, String>()

    /** Starts on 127.0.0.1 and gives the address to set as solvidor.api.url. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString().removeSuffix("/")
    }

    fun shutdown() = server.shutdown()

    private fun response(code: Int, body: JSONObject? = null) =
        MockResponse().setResponseCode(code).apply { body?.let { setBody(it.toString()) } }

    private fun error(code: Int, message: String) = response(code, JSONObject().put("message", message))

    private fun user(request: RecordedRequest) = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let(::subject)

    @Synchronized
    private fun handle(request: RecordedRequest): MockResponse {
        val user = user(request) ?: return error(401, "A well-formed JWT is needed")
        val path = request.path.orEmpty().substringBefore("?").split("/").drop(1)
        val body = request.body.readUtf8().takeIf { it.isNotBlank() }?.let(::JSONObject)
        return when {
            request.method == "GET" && path == listOf("v1", "ws") -> openSession(user, request)
            request.method == "DELETE" && path.take(2) == listOf("v1", "sessions") -> {
                val session = sessions[path.getOrNull(2)]?.takeIf { it.user == user } ?: return error(404, "No such session")
                sessions.remove(session.id)
                session.socket?.close(1000, "session deleted")
                response(204)
            }
            request.method == "POST" && path == listOf("v1", "calls") ->
                placeCall(sessions[request.getHeader("X-Session-Id")]?.takeIf { it.user == user }, body!!)
            request.method == "GET" && path.take(2) == listOf("v1", "legs") ->
                calls[path.getOrNull(2)]?.let { response(200, leg(it)) } ?: error(404, "No such leg")
            request.method == "POST" && path == listOf("v1", "devices") -> {
                val id = UUID.randomUUID().toString()
                devices[id] = user
                response(201, JSONObject().put("id", id))
            }
            request.method == "DELETE" && path.take(2) == listOf("v1", "devices") ->
                if (devices[path.getOrNull(2)] == user && devices.remove(path[2]) != null) response(204) else error(404, "No such device")
            else -> error(404, "No such resource")
        }
    }

    private fun openSession(user: String, request: RecordedRequest): MockResponse {
        val session = Session(UUID.randomUUID().toString(), user, request.requestUrl?.queryParameter("websocket_invites") == "true")
        sessions[session.id] = session
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@VoiceApiServer) {
                session.socket = webSocket
                send(session, "session:created", JSONObject().put("id", session.id).put("user", user))
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@VoiceApiServer) {
                val message = JSONObject(text)
                val reply = try {
                    event(session, message.getString("type"), message.getJSONObject("body"))
                    JSONObject().put("type", "ack").put("body", JSONObject())
                } catch (e: IllegalStateException) {
                    JSONObject().put("type", "error").put("body", JSONObject().put("message", e.message))
                }
                webSocket.send(reply.put("rid", message.getString("rid")).toString())
                Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        })
    }

    private fun placeCall(caller: Session?, body: JSONObject): MockResponse {
        caller ?: return error(403, "No session for this user")
        val to = body.getJSONObject("context").optString("to")
        val callees = sessions.values.filter { it.user == to }
        if (callees.isEmpty()) return error(404, "Nobody goes by $to")
        val call = Call(UUID.randomUUID().toString(), caller, to, callees.filter { it.invites })
        calls[call.id] = call
        call.invited.forEach {
            send(it, "call:invite", JSONObject().put("callId", call.id).put("conversationId", call.conversationId)
                .put("from", caller.user).put("to", to).put("offer", body.getString("offer")))
        }
        setStatus(call, "ringing")
        return response(201, JSONObject().put("id", call.id).put("conversationId", call.conversationId))
    }

    /** A party's event on the socket; what cannot be done throws IllegalStateException. */
    private fun event(session: Session, type: String, body: JSONObject) {
        val call = checkNotNull(calls[body.getString("callId")]) { "No such call" }
        check(session in call.parties) { "Not a party to this call" }
        check(call.status == "ringing" || call.status == "answered") { "The call has ended" }
        fun tell(to: Collection<Session>, event: String, reason: String) =
            to.forEach { send(it, event, JSONObject().put("callId", call.id).put("reason", reason)) }
        when (type) {
            "call:answer" -> {
                check(call.status == "ringing" && session != call.from) { "Only a ringing callee answers" }
                send(call.from, "call:answered", JSONObject().put("callId", call.id).put("answer", body.getString("answer")))
                tell(call.invited - session, "call:cancel", "answered_elsewhere")
                setStatus(call, "answered")
            }
            "call:reject" -> {
                check(call.status == "ringing" && session != call.from) { "Only a ringing callee rejects" }
                tell(listOf(call.from), "call:hangup", "rejected")
                setStatus(call, "rejected")
            }
            "call:hangup" -> {
                val others = call.parties - session
                if (call.status == "ringing") tell(others, "call:cancel", "remote_cancel") else tell(others, "call:hangup", "remote_hangup")
                setStatus(call, "completed")
            }
            "leg:earmuff" -> call.earmuffed = body.getBoolean("enabled")
            else -> throw IllegalStateException("Unknown event $type")
        }
    }

    private fun setStatus(call: Call, status: String) {
        call.status = status
        call.parties.forEach { send(it, "leg:status", JSONObject().put("callId", call.id).put("status", status)) }
    }

    private fun send(session: Session, type: String, body: JSONObject) {
        session.socket?.send(JSONObject().put("type", type).put("body", body).toString())
    }

    private fun leg(call: Call) = JSONObject().put("id", call.id).put("conversationId", call.conversationId)
        .put("from", JSONObject().put("number", call.from.user)).put("to", JSONObject().put("number", call.to))
        .put("status", call.status).put("earmuffed", call.earmuffed)

    companion object {
        private val base64 = Base64.getUrlEncoder().withoutPadding()

        /** The sub of a well-formed JWT: three parts, the middle one JSON with a string sub. */
        fun subject(jwt: String): String? = try {
            val parts = jwt.split(".")
            if (parts.size != 3) null
            else JSONObject(String(Base64.getUrlDecoder().decode(parts[1]))).optString("sub").ifEmpty { null }
        } catch (e: Exception) {
            null
        }

        /** A JWT for the user, as the app's backend would issue it (this server checks no signature). */
        fun token(user: String): String = listOf("""{"alg":"HS256","typ":"JWT"}""", """{"sub":"$user"}""", "unsigned")
            .joinToString(".") { base64.encodeToString(it.toByteArray()) }
    }
}

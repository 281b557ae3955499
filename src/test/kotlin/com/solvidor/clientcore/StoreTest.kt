/*
 * Builds a CoreClient through its own Builder with a recording logger, an HTTP client that never
 * answers, a socket that never connects, and a media client that throws on mute. The tests then
 * check how the store's middleware chain and subscriptions behave. Each logger call is kept as
 * "topic message", so the order of middleware can be read from positions in lines. The builder
 * sets the socket's delegate, and the tests push raw server messages through it.
 */
package com.solvidor.clientcore

import com.solvidor.clientcore.core.CoreClient
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.SetConfig
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.middlewares.http.HTTPClient
import com.solvidor.clientcore.core.middlewares.http.HTTPClientError
import com.solvidor.clientcore.core.middlewares.http.HTTPClientResponse
import com.solvidor.clientcore.core.middlewares.media.MediaClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClientDelegate
import com.solvidor.clientcore.core.reducers.ConfigState
import com.solvidor.clientcore.core.reducers.RemoteEventReducer
import com.solvidor.clientcore.redux.StoredSubscription
import com.solvidor.clientcore.redux.unitAction
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The store's rules, through the builder's own wiring. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Each entry has the logger's topic first, then its message, for example "Store.Action
     * [Mute...".
     */
    private val lines = mutableListOf<String>()
    /**
     * connect does nothing and emit returns false. The delegate is filled in by the client during
     * build and is the tests' way to inject incoming messages.
     */
    private val socket = object : SocketClient {
        override var delegate: SocketClientDelegate? = null
        override fun connect(url: String, headers: Map<String, String>) = Unit
        override fun emit(text: String) = false
        override fun disconnect() = Unit
    }
    /**
     * A dynamic Proxy implements every MediaClient method: mute throws IllegalStateException, and
     * every other method returns null.
     */
    private val media = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaClient::class.java)) { _, method, _ ->
        if (method.name == "mute") throw IllegalStateException("no microphone") else null
    } as MediaClient
    /**
     * request never invokes its callback, so any HTTP call made by the core stays pending.
     */
    private val core = CoreClient.Builder()
        .logger(LoggerAdapter { _, topic, message -> lines += "$topic $message" })
        .http(object : HTTPClient {
            override fun request(
                verb: HTTPClient.HTTPMethod, url: String, headers: Map<String, String>, body: String,
                callback: (HTTPClientError?, HTTPClientResponse?) -> Unit
            ) = Unit
        })
        .socket(socket)
        .build(media)

    @Test
    fun anExceptionInTheLastMiddlewareBecomesTheRequestsErrorOnce() {
        val errors = mutableListOf<Exception?>()
        core.mute("call-1") { errors += it }
        // single() also checks that the error callback ran exactly once, even though the exception
        // passed through several middlewares.
        assertEquals("no microphone", errors.single()?.message)

        // Logging sees the action first; the media client, last, throws into the handler.
        val order = listOf("Store.Action [Mute", "Media.Client mute(call-1)", "Store.Action [ErrorReport")
        // indexOfFirst gives -1 for a missing prefix, so the check needs every index to be at
        // least 0 and the list to be already sorted. For example [3, 7, 9] passes, while [3, 9, 7]
        // or [-1, 4, 6] fail.
        val at = order.map { prefix -> lines.indexOfFirst { it.startsWith(prefix) } }
        assertTrue("$lines", at.all { it >= 0 } && at == at.sorted())
        assertTrue(lines.any { it.startsWith("Store.Action Mute threw") })
    }

    @Test
    fun subscribersHearOnlyChangesAndUnitActionChangesNothing() {
        var told = 0
        // The subscription covers only RemoteEventReducer's slice and counts how often its
        // listener is called.
        core.store.subscribe(RemoteEventReducer::class) { StoredSubscription { told++ } }
        // A config change, unitAction and a message of unknown type leave this reducer's state
        // alone, so the listener must stay silent through all three.
        core.dispatch(SetConfig(ConfigState("http://127.0.0.1:1", true)))
        core.dispatch(unitAction)
        socket.delegate!!.onMessage("""{"type":"mystery","body":{}}""")
        assertEquals(0, told)

        // A "leg:status" message becomes a LegStatusChanged action, with the status string mapped
        // onto the LegStatus enum.
        socket.delegate!!.onMessage("""{"type":"leg:status","body":{"callId":"c","status":"ringing"}}""")
        assertEquals(1, told)
        assertEquals(LegStatusChanged("c", LegStatus.ringing), core.store.getState(RemoteEventReducer::class).lastEvent)

        // A message that is not JSON is reported, and changes nothing.
        socket.delegate!!.onMessage("not json")
        assertEquals(1, told)
        // The parse failure shows up as an ErrorReport action in the log, while the subscriber
        // count stays at 1.
        assertTrue(lines.any { it.startsWith("Store.Action [ErrorReport") })
    }

    @Test
    fun aSocketRequestWithoutASocketFails() {
        var error: Exception? = null
        // hangup goes over the socket, and the stub socket never connected, so the callback gets
        // an error instead of a result.
        core.hangup("call-1") { error = it }
        assertEquals("The socket is not connected", error?.message)
    }
}

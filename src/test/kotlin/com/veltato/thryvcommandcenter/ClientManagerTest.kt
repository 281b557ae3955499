/*
 * Drives ClientManager, the React Native bridge module for calls, against a local VoiceApiServer,
 * with a separate VoiceClient signed in as bob as the far side. Events sent to JS are captured by
 * replacing the context's event emitter. Debug events are flattened to "category/event" and all
 * others to "name {map}", and waits match substrings of these entries. The blocking helpers
 * idleUntil and callback come from VoiceClientTest. ClientManager.client is reset before each
 * test, because it outlives any one module instance.
 */
package com.veltato.thryvcommandcenter

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.server.VoiceApiServer
import com.solvidor.voice.api.VoiceClient
import com.solvidor.voice.api.callback
import com.solvidor.voice.api.idleUntil
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ClientManagerTest {
    private val server = VoiceApiServer()
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val events = CopyOnWriteArrayList<String>()
    private lateinit var manager: ClientManager

    @Before
    fun start() {
        System.setProperty("solvidor.api.url", server.start())
        // client is reached through the class, not an instance, so it would otherwise carry one
        // test's client into the next.
        ClientManager.client = null
        // A debug event becomes "auth/login_started". Any other event becomes its name plus the
        // HashMap toString, for example "onStatusUpdate {status=connected}"; null data gives "name
        // null".
        context.eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
            val map = (data as WritableMap?)?.toHashMap()
            events += if (name == "onDebugEvent") "${map!!["category"]}/${map["event"]}" else "$name $map"
        }
        manager = CommandCenterPackage().createNativeModules(context).filterIsInstance<ClientManager>().single()
    }

    @After
    fun stop() = server.shutdown()

    private fun awaitEvent(text: String) = idleUntil("an event with $text") { events.any { text in it } }

    /**
     * A rejected status promise is ignored, so callback would keep waiting until idleUntil times
     * out.
     */
    private fun status(): Map<String, Any?> = callback { done ->
        manager.getConnectionStatus(object : Promise {
            override fun resolve(value: Any?) = done((value as WritableMap).toHashMap())
            override fun reject(code: String, message: String?, throwable: Throwable?) = Unit
        })
    }

    /**
     * heard mixes bob's invite call ids with his hangup reasons, and tests tell them apart by
     * content.
     */
    private fun bob(): Pair<VoiceClient, CopyOnWriteArrayList<String>> {
        val heard = CopyOnWriteArrayList<String>()
        val bob = VoiceClient.createClient(RuntimeEnvironment.getApplication())
        bob.setConfig(VGClientConfig(ClientConfigRegion.US).apply { enableWebsocketInvites = true })
        bob.setCallInviteListener { id, _, _ -> heard += id }
        bob.setOnCallHangupListener { _, _, reason -> heard += reason }
        callback<String?> { done -> bob.createSession(VoiceApiServer.token("bob")) { _, id -> done(id) } }
        return bob to heard
    }

    private fun login(pushToken: String?) {
        manager.login(VoiceApiServer.token("alice"), pushToken)
        // login returns before the session is up, so the test waits for the connected status
        // event.
        awaitEvent("onStatusUpdate {status=connected}")
    }

    @Test
    fun anOutboundCallFromLoginToLogout() {
        val (bob, heard) = bob()
        login("push-token")
        awaitEvent("push/register_token_success")
        assertTrue(events.containsAll(listOf("auth/login_started", "auth/create_session_started", "auth/create_session_success")))
        val sessionId = status()["sessionId"]
        assertEquals(true, status()["hasPushToken"])
        // The session id is persisted in the "SolvidorPrefs" preferences under "VGSessionId".
        assertEquals(sessionId, context.getSharedPreferences("SolvidorPrefs", Context.MODE_PRIVATE).getString("VGSessionId", null))

        manager.call("bob")
        awaitEvent("onCallStatusUpdate {status=ringing}")
        assertTrue(events.any { "onCallStatusUpdate {status=started}" in it })
        idleUntil("bob's invite") { heard.isNotEmpty() }
        // The call id that ClientManager tracks must be the id bob received in his invite.
        assertEquals(heard[0], manager.getCallId())
        // A call that the server refuses ends for JS and leaves the tracked call as it was.
        manager.call("nobody")
        awaitEvent("onCallStatusUpdate {status=completed}")
        // The refused call ends for JS with completed but never rings, so only the first call's
        // ringing event exists.
        assertEquals(1, events.count { it == "onCallStatusUpdate {status=ringing}" })
        assertEquals(heard[0], manager.getCallId())
        bob.answer(heard[0]) {}
        awaitEvent("status=answered")
        assertTrue(events.any { "members={from=alice, to=bob}" in it })

        // These four methods return nothing, so their completion is detected through the messages
        // their callbacks log under the "Solvidor" tag.
        listOf(manager::mute, manager::unmute, manager::enableEarmuff, manager::disableEarmuff).forEach { it() }
        idleUntil("the mute and earmuff callbacks") {
            ShadowLog.getLogsForTag("Solvidor").map { it.msg }.containsAll(listOf("mute", "unmute", "Enable earmuff with callId null"))
        }
        manager.hangup()
        awaitEvent("to=bob}, status=completed")
        idleUntil("bob to hear the hangup") { "remote_hangup" in heard }
        // After a hangup, getCallId returns an empty string rather than null.
        idleUntil("the call id to clear after hangup") { manager.getCallId() == "" }

        manager.logout()
        awaitEvent("auth/logout_completed")
        assertTrue(events.containsAll(listOf("push/firebase_token_deleted", "push/unregister_token_success", "session/delete_session_success")))
        // Logout deletes the push token and the session and clears the client held by the class.
        assertNull(ClientManager.client)
        assertEquals(false, status()["hasSessionId"])
        val error = callback<Exception?> { done -> bob.serverCall(mapOf("to" to "alice")) { e, _ -> done(e) } }
        // With alice's session deleted, the server no longer knows her as a callee.
        assertTrue("$error", "Nobody goes by alice" in "$error")
    }

    @Test
    fun incomingCallsAreAnsweredOrRejectedAndALaterLoginCleansUp() {
        val (bob, heard) = bob()
        login(null)
        // `!!` fails the test if bob's call returned no id.
        val first = callback<String?> { done -> bob.serverCall(mapOf("to" to "alice")) { _, id -> done(id) } }!!
        awaitEvent("onDidReceiveCall")
        assertTrue(events.any { it.startsWith("onDidReceiveCall") && "members={from=bob, to=alice}" in it })
        manager.answer()
        awaitEvent("status=answered")
        bob.hangup(first) {}
        awaitEvent("status=completed")
        idleUntil("the call id to clear") { manager.getCallId() == "" }

        bob.serverCall(mapOf("to" to "alice")) { _, _ -> }
        // The count has to reach 2, since the first call's onDidReceiveCall event is still in the
        // list.
        idleUntil("the second invite") { events.count { it.startsWith("onDidReceiveCall") } == 2 }
        manager.reject()
        idleUntil("bob to hear the rejection") { "rejected" in heard }
        awaitEvent("status=rejected")
        idleUntil("the call id to clear after reject") { manager.getCallId() == "" }

        val oldSession = status()["sessionId"]
        login(null)
        assertTrue(events.containsAll(listOf("auth/found_existing_session", "session/delete_session_success")))
        // The status is polled because the replacement session arrives asynchronously. It must be
        // non-empty and differ from the old id.
        idleUntil("a new session") { status()["sessionId"].let { it != "" && it != oldSession } }
        assertEquals(true, status()["hasToken"])

        // After a restart the session id is found only in storage, and is still deleted.
        events.clear()
        // A fresh module instance starts with no session in memory, so the old session id can come
        // only from SharedPreferences.
        manager = CommandCenterPackage().createNativeModules(context).filterIsInstance<ClientManager>().single()
        login(null)
        assertTrue(events.contains("session/delete_session_success"))
    }

    @Test
    fun withoutAClientAndWithAFailedDelete() {
        manager.call("bob")
        manager.logout()
        // The exact list shows that a call without a client emits only "started", and that logout
        // stops at logout_no_client.
        assertEquals(listOf("onCallStatusUpdate {status=started}", "auth/logout_started", "auth/logout_no_client"), events)

        manager.login("not-a-jwt", null)
        awaitEvent("auth/create_session_failed")
        // A failed session creation never emits a status update.
        assertFalse(events.any { it.startsWith("onStatusUpdate") })

        login(null)
        // With the server down, deleting the session fails, yet logout still completes and clears
        // the token and the stored session id.
        server.shutdown()
        manager.logout()
        awaitEvent("auth/logout_completed")
        assertTrue(events.contains("session/delete_session_error"))
        assertFalse(status()["hasToken"] as Boolean)
        assertNull(context.getSharedPreferences("SolvidorPrefs", Context.MODE_PRIVATE).getString("VGSessionId", null))
    }
}

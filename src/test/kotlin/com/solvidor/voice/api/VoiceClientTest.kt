/*
 * Runs VoiceClient end to end against a local VoiceApiServer. Two top-level helpers turn
 * callback-style SDK calls into blocking ones by idling Robolectric's main looper, where the SDK
 * delivers its callbacks. Party signs a user in and records every listener event as a short
 * string, and tests wait for those strings with awaitHeard. The server is started before each test
 * and its URL is published through a system property, so Party objects must be created inside test
 * methods rather than as fields.
 */
package com.solvidor.voice.api

import android.os.Looper
import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.server.VoiceApiServer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper, where the SDK calls back, until the condition holds. */
fun idleUntil(what: String, condition: () -> Boolean) {
    // The deadline is ten seconds of wall-clock time. Running past it makes check throw
    // IllegalStateException naming what was awaited.
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
        // idle runs the tasks already posted to the main looper, and the short sleep lets
        // background threads post more before the condition is tested again.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Makes an SDK call and waits for what its callback hands to done. */
@Suppress("UNCHECKED_CAST")
fun <T> callback(call: (done: (T) -> Unit) -> Unit): T {
    // Slot 0 holds the value and slot 1 marks completion, because T may itself be null, so a null
    // value alone cannot show that the callback ran.
    val result = arrayOfNulls<Any?>(2)
    call { result[0] = it; result[1] = true }
    idleUntil("a callback") { result[1] == true }
    // The cast is unchecked, so a null or wrongly typed value fails only where the caller uses it.
    return result[0] as T
}

@RunWith(RobolectricTestRunner::class)
class VoiceClientTest {
    private val server = VoiceApiServer()

    /** A signed-in user whose listeners note what they hear. */
    private inner class Party(val user: String, invites: Boolean = true) {
        val client = VoiceClient.createClient(RuntimeEnvironment.getApplication())
        val heard = CopyOnWriteArrayList<String>()
        // sessionId is assigned at the end of init, after every listener is attached, so events
        // caused by session creation are already recorded.
        val sessionId: String?

        init {
            client.setConfig(VGClientConfig(ClientConfigRegion.US).apply { enableWebsocketInvites = invites })
            // The listener keeps only the newest invite id in lastInvite, so a later invite
            // overwrites an earlier one.
            client.setCallInviteListener { id, active, from -> heard += "invite $from active=$active"; lastInvite = id }
            client.setCallInviteCancelListener { _, reason -> heard += "cancel $reason" }
            client.setOnCallHangupListener { _, quality, reason -> heard += "hangup $reason stats=${quality != null}" }
            client.setOnLegStatusUpdate { _, _, status -> heard += "status $status" }
            sessionId = callback<String?> { done -> client.createSession(VoiceApiServer.token(user)) { _, id -> done(id) } }
        }

        // Property initializers and init blocks run in declaration order, so this null is assigned
        // after init finishes.
        var lastInvite: String? = null

        // The pair holds the server's error and the new call id; on failure the id is null.
        fun call(number: String) = callback<Pair<Exception?, String?>> { done ->
            client.serverCall(mapOf("to" to number)) { error, id -> done(error to id) }
        }

        // containsAll ignores order and extra lines, so awaitHeard waits until every given line
        // has appeared at some point.
        fun awaitHeard(vararg lines: String) = idleUntil("$user to hear ${lines.toList()}") { heard.containsAll(lines.toList()) }
    }

    /**
     * The function reference is called with the party's client as receiver. For example,
     * result(VoiceClient::mute, id) runs client.mute(id, cb) and returns the error it reports,
     * which is null on success.
     */
    private fun Party.result(call: VoiceClient.(String, (Exception?) -> Unit) -> Unit, callId: String) =
        callback<Exception?> { done -> client.call(callId) { done(it) } }

    @Before
    fun startServer() {
        // start returns the server's base URL.
        System.setProperty("solvidor.api.url", server.start())
    }

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun sessionsNeedAWellFormedToken() {
        assertNotNull(Party("alice").sessionId)
        val client = VoiceClient.createClient(RuntimeEnvironment.getApplication())
        val error = callback<Exception?> { done -> client.createSession("not-a-jwt") { e, _ -> done(e) } }
        // A token that is not a JWT makes createSession fail with a message containing 401.
        assertTrue("$error", "401" in error?.message.orEmpty())
    }

    @Test
    fun aCallIsAnsweredMutedEarmuffedAndHungUp() {
        val alice = Party("alice")
        val bob = Party("bob")
        val (error, callId) = alice.call("bob")
        assertNull(error)
        // The invite reaches bob over the websocket with active=false, and its id must equal the
        // call id alice received.
        bob.awaitHeard("invite alice active=false")
        assertEquals(callId, bob.lastInvite)

        assertNull(bob.result(VoiceClient::answer, callId!!))
        alice.awaitHeard("status answered")
        bob.awaitHeard("status answered")
        for (party in listOf(alice, bob)) {
            // The four operations run on both parties, eight calls in all, and each must succeed.
            for (call in listOf(VoiceClient::mute, VoiceClient::unmute, VoiceClient::enableEarmuff, VoiceClient::disableEarmuff)) {
                assertNull(party.result(call, callId))
            }
        }
        val leg = callback<Any?> { done -> bob.client.getLeg(callId) { _, leg -> done(leg) } }
        // This check depends on the leg's toString layout listing from, to and status in that
        // order.
        assertTrue("$leg", "from=LegChannel(number=alice), to=LegChannel(number=bob), status=answered" in "$leg")

        assertNull(alice.result(VoiceClient::hangup, callId))
        bob.awaitHeard("hangup remote_hangup stats=true", "status completed")
        alice.awaitHeard("status completed")
        // Whether the caller has stats yet depends on the stats timer's tick since the answer.
        idleUntil("alice to hear her own hangup") { alice.heard.any { it.startsWith("hangup local_hangup") } }
        // A second hangup of an already ended call reports an error, and it must not raise another
        // hangup event.
        assertTrue(alice.result(VoiceClient::hangup, callId) != null)
        assertEquals(1, alice.heard.count { it.startsWith("hangup") })
    }

    @Test
    fun aCallIsRejectedOrCancelled() {
        val alice = Party("alice")
        val bob = Party("bob")
        val first = alice.call("bob").second!!
        bob.awaitHeard("invite alice active=false")
        assertNull(bob.result(VoiceClient::reject, first))
        // Neither side has call-quality stats after a rejection, because media never started.
        alice.awaitHeard("hangup rejected stats=false", "status rejected")
        bob.awaitHeard("hangup local_reject stats=false")

        val second = alice.call("bob").second!!
        // The wait is for this call's own id, because lastInvite still holds the first call's id
        // until the new invite arrives.
        idleUntil("the second invite") { bob.lastInvite == second }
        assertNull(alice.result(VoiceClient::hangup, second))
        bob.awaitHeard("cancel remote_cancel")
        alice.awaitHeard("hangup local_hangup stats=false")
        // Answering a call the caller has already cancelled fails.
        assertTrue(bob.result(VoiceClient::answer, second) != null)

        val (error, id) = alice.call("nobody")
        // The server refuses an unknown callee by name, and no call id comes back.
        assertTrue("$error", "Nobody goes by nobody" in error?.message.orEmpty())
        assertNull(id)
    }

    @Test
    fun pushTokensAreRegisteredAndUnregistered() {
        val alice = Party("alice")
        val (error, deviceId) = callback<Pair<Exception?, String?>> { done ->
            alice.client.registerDevicePushToken("push-token") { e, id -> done(e to id) }
        }
        assertNull(error)
        assertNull(alice.result(VoiceClient::unregisterDevicePushToken, deviceId!!))
        // Unregistering the same device id a second time fails.
        assertNotNull(alice.result(VoiceClient::unregisterDevicePushToken, deviceId))
    }
}

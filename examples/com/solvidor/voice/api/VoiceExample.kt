/*
 * Runs two voice clients against a local voice server: one places a call, the other answers, both
 * toggle mute and earmuff, then the caller hangs up and works through push registration and a call
 * to an unknown user. Each client gets a config with socket invites, a set of listeners that only
 * print, and a session opened with a token the server issues. Results reach the test through
 * callbacks, so each step hands its error or id to done and prints it before the next step starts.
 */
package com.solvidor.voice.api

import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.server.VoiceApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Two VoiceClients against the voice server stand-in: one calls, the other answers, both mute
 * and earmuff, and the caller hangs up.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceExample {
    private fun client(user: String): VoiceClient {
        val client = VoiceClient.createClient(RuntimeEnvironment.getApplication())
        // VGClientConfig reads region.apiUrl when it is built, and that getter reads the
        // solvidor.api.url property, so the server must already be started and the property set
        // when this runs.
        client.setConfig(VGClientConfig(ClientConfigRegion.US).apply { enableWebsocketInvites = true })
        client.setCallInviteListener { id, active, from -> println("voice: $user invited to $id by $from, another call active: $active") }
        client.setCallInviteCancelListener { id, reason -> println("voice: $user's invite $id cancelled: $reason") }
        client.setOnCallHangupListener { id, quality, reason -> println("voice: $user's call $id hung up: $reason, last stats $quality") }
        client.setOnLegStatusUpdate { id, _, status -> println("voice: $user's leg $id is $status") }
        client.setSessionErrorListener { println("voice: $user's session error $it") }
        // done(e ?: id) hands over the error when there is one, else the session id, so the line
        // below prints whichever came back.
        val session = callback<Any?> { done -> client.createSession(VoiceApiServer.token(user)) { e, id -> done(e ?: id) } }
        println("voice: $user signed in, session $session")
        return client
    }

    private fun step(name: String, call: ((Exception?) -> Unit) -> Unit) =
        println("voice: $name -> error ${callback<Exception?> { done -> call { done(it) } }}")

    @Test
    fun run() {
        val server = VoiceApiServer()
        // The property has to be set before client() builds either config, or the clients would
        // point at the region's default address.
        System.setProperty("solvidor.api.url", server.start())
        val alice = client("alice")
        val bob = client("bob")
        var invite: String? = null
        // Records the invite's id so the wait below can match it against the id the caller gets
        // back.
        bob.setCallInviteListener { id, _, from -> println("voice: bob invited to $id by $from"); invite = id }

        // The !! ends the test here if serverCall reports no call id.
        val callId = callback<String?> { done -> alice.serverCall(mapOf("to" to "bob")) { e, id -> println("voice: alice's serverCall -> error $e, call $id"); done(id) } }!!
        // Answering before this invite arrives would answer a call the callee has not seen yet.
        idleUntil("the invite") { invite == callId }
        step("bob answers") { bob.answer(callId, it) }
        // Both sides run the same four steps in the same order, so the output pairs up side by
        // side.
        for ((name, client) in listOf("alice" to alice, "bob" to bob)) {
            step("$name mutes") { client.mute(callId, it) }
            step("$name unmutes") { client.unmute(callId, it) }
            step("$name enables earmuff") { client.enableEarmuff(callId, it) }
            step("$name disables earmuff") { client.disableEarmuff(callId, it) }
        }
        println("voice: bob's getLeg -> ${callback<Any?> { done -> bob.getLeg(callId) { e, leg -> done(e ?: leg) } }}")
        Thread.sleep(1200)
        step("alice hangs up") { alice.hangup(callId, it) }
        // done gets the device id or the error, and "$token" below turns it into the string that
        // unregister takes.
        val token = callback<Any?> { done -> alice.registerDevicePushToken("push-token") { e, id -> done(e ?: id) } }
        println("voice: alice registered her push token as device $token")
        step("alice unregisters it") { alice.unregisterDevicePushToken("$token", it) }
        // The call id is ignored; only the error for an unknown callee is printed.
        step("alice calls nobody") { done -> alice.serverCall(mapOf("to" to "nobody")) { e, _ -> done(e) } }
        server.shutdown()
    }
}

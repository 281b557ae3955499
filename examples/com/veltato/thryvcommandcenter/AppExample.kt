/*
 * Hosts the package's native modules the way the React Native app does: an application context
 * with a resumed Activity and an event emitter that prints every event. It then calls the auth
 * module's promise methods in a fixed order and drives ClientManager through an outgoing call, an
 * answered incoming call, a rejected one, and a second login followed by logout. A separate
 * VoiceClient logged in as the far party places and answers those calls. Most ClientManager
 * methods return nothing, so settle() lets time pass between steps, and outcomes show up as
 * emitted events, prints from the shared promise, and log lines.
 */
package com.veltato.thryvcommandcenter

import android.app.Activity
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.jalberix.VeltatoAuth0Module
import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.api.ClientConfigRegion
import com.solvidor.server.VoiceApiServer
import com.solvidor.voice.api.VoiceClient
import com.solvidor.voice.api.callback
import com.solvidor.voice.api.idleUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The React Native host's part: a context with an Activity and a JS side that prints events, and
 * the package's modules called as JS calls them.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    /**
     * One promise is shared by every promise call, and it only prints, so outcomes appear in call
     * order.
     */
    private val promise = object : Promise {
        override fun resolve(value: Any?) = println("app: promise resolved $value")
        override fun reject(code: String, message: String?, throwable: Throwable?) =
            println("app: promise rejected $code $message")
    }

    /** Lets the SDK's callbacks and the server's events arrive. */
    private fun settle() {
        // The condition turns true only once 700 ms of wall time have passed from this point.
        val until = System.currentTimeMillis() + 700
        idleUntil("time to pass") { System.currentTimeMillis() > until }
    }

    @Test
    fun run() {
        val server = VoiceApiServer()
        System.setProperty("solvidor.api.url", server.start())
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        // Resuming with a built Activity gives the modules a current activity, as a running app
        // would.
        context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        context.eventEmitter = DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> println("app: event $name $data") }
        // associateBy keys each module by its JS name; if two modules share a name, the last one
        // wins.
        val modules = CommandCenterPackage().createNativeModules(context).associateBy { it.getName() }
        println("app: the package's modules ${modules.keys}")
        // The cast ends the test if the package registers no module under this name or one of
        // another type.
        val clientManager = modules["ClientManager"] as ClientManager
        val auth = modules["JalbeRix"] as VeltatoAuth0Module

        println("app: --- JalbeRix before login, then through login and logout")
        // The list order is the scenario: queries before login, the same queries after login and
        // after logout, then the SSO login and logout and a final credentials query.
        for ((name, method) in listOf<Pair<String, (Promise) -> Unit>>(
            "isLogged" to auth::isLoggedWithResolver, "getUserInfo" to auth::getUserInfoWithResolver,
            "getCredentials" to auth::getCredentialsWithResolver, "login" to auth::loginWithResolver,
            "isLogged" to auth::isLoggedWithResolver, "getUserInfo" to auth::getUserInfoWithResolver,
            "getCredentials" to auth::getCredentialsWithResolver, "logout" to auth::logoutWithResolver,
            "isLogged" to auth::isLoggedWithResolver, "loginSSO" to auth::loginSSOWithResolver,
            "logoutWithSSO" to auth::logoutWithSSOWithResolver, "getCredentials" to auth::getCredentialsWithResolver
        )) {
            println("app: JalbeRix.$name")
            method(promise)
        }

        // The far party, on another VoiceClient.
        val bob = VoiceClient.createClient(context)
        var invite: String? = null
        // The far party is configured for invites over the socket so that its listener below sees
        // the calls.
        bob.setConfig(VGClientConfig(ClientConfigRegion.US).apply { enableWebsocketInvites = true })
        bob.setCallInviteListener { id, _, _ -> invite = id }
        // Only the session id is waited for; an error here passes null and is not printed.
        callback<String?> { done -> bob.createSession(VoiceApiServer.token("bob")) { _, id -> done(id) } }

        println("app: --- login, and a call to bob, who answers")
        // The second argument is the push token; the later login passes null instead.
        clientManager.login(VoiceApiServer.token("alice"), "firebase-push-token")
        settle()
        clientManager.call("bob")
        // invite!! on the next line relies on this wait having seen an id.
        idleUntil("bob's invite") { invite != null }
        bob.answer(invite!!) {}
        settle()
        clientManager.mute()
        clientManager.unmute()
        clientManager.enableEarmuff()
        clientManager.disableEarmuff()
        settle()
        // ClientManager reports mute and earmuff only in its log.
        ShadowLog.getLogsForTag("Solvidor").forEach { println("app: ClientManager logged ${it.msg}") }
        println("app: getCallId -> ${clientManager.getCallId()}")
        clientManager.getConnectionStatus(promise)
        clientManager.hangup()
        settle()

        println("app: --- bob calls, alice answers, bob hangs up")
        // The call id is kept so the far party can hang up this exact call after it is answered.
        val first = callback<String?> { done -> bob.serverCall(mapOf("to" to "alice")) { _, id -> done(id) } }!!
        settle()
        clientManager.answer()
        settle()
        bob.hangup(first) {}
        settle()

        println("app: --- bob calls again, alice rejects")
        // The id is not needed, because this call ends through the reject on the other side.
        bob.serverCall(mapOf("to" to "alice")) { _, _ -> }
        settle()
        clientManager.reject()
        settle()

        println("app: --- login again, then logout")
        clientManager.login(VoiceApiServer.token("alice"), null)
        settle()
        clientManager.logout()
        settle()
        // Run after logout, so this shows the status once the session is gone.
        clientManager.getConnectionStatus(promise)
        server.shutdown()
    }
}

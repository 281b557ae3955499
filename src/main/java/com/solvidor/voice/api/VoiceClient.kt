/*
 * Wraps the core client so that each public call runs as a task on one daemon dispatch thread, and
 * answers each caller on the main looper. The HTTP client, the socket client and the media
 * delegate hand their work to that same thread. Results pass through onMain, which posts the
 * caller's callback to the main handler. From init, the client subscribes to the store's
 * remote-event slice, and each notification runs onRemoteEvent, which reads the store and posts
 * the matching listener call. Listeners may be set at any time, and each posted call uses the
 * listener that is current when it runs.
 */
package com.solvidor.voice.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.solvidor.android_core.VGClientConfig
import com.solvidor.clientcore.core.CoreClient
import com.solvidor.clientcore.core.CoreClientWithMedia
import com.solvidor.clientcore.core.actions.CallCancelled
import com.solvidor.clientcore.core.actions.CallHungUp
import com.solvidor.clientcore.core.actions.CallInvite
import com.solvidor.clientcore.core.actions.LegStatusChanged
import com.solvidor.clientcore.core.actions.MediaConnectionStateChanged
import com.solvidor.clientcore.core.actions.RtcStatsReceived
import com.solvidor.clientcore.core.actions.SessionLost
import com.solvidor.clientcore.core.actions.SetConfig
import com.solvidor.clientcore.core.api.Leg
import com.solvidor.clientcore.core.api.LegStatus
import com.solvidor.clientcore.core.api.errors.SessionError
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.core.reducers.ConfigState
import com.solvidor.clientcore.core.reducers.RemoteEventReducer
import com.solvidor.clientcore.core.reducers.call.CallReducer
import com.solvidor.clientcore.core.reducers.call.MediaEventReducer
import com.solvidor.clientcore.core.reducers.call.RTCStats
import com.solvidor.clientcore.redux.StoredSubscription
import com.solvidor.voice.internal.AndroidLogger
import com.solvidor.voice.internal.HttpClientImpl
import com.solvidor.voice.internal.SocketClientImpl
import com.solvidor.voice.internal.WebRTCClient
import java.util.concurrent.Executors

/**
 * The SDK's voice client. Every call is dispatched on the client's one thread; callbacks and
 * listeners are called on the main looper.
 */
class VoiceClient private constructor(context: Context) {
    /**
     * The single thread runs tasks one at a time in the order they were handed in, so the tasks
     * queued here never overlap. It is a daemon, so it does not keep the process alive.
     */
    private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "solvidor-dispatch").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    private val logger = AndroidLogger()
    private val media = WebRTCClient(context, logger)
    /**
     * The HTTP and socket clients get the same executor, so their results come back on the
     * dispatch thread alongside the calls from this class.
     */
    private val core: CoreClientWithMedia = CoreClient.Builder()
        .logger(logger)
        .http(HttpClientImpl(dispatcher))
        .socket(SocketClientImpl(dispatcher))
        .build(media)

    /**
     * These are volatile because they may be set from any thread and are read on the main thread
     * when a posted listener call runs. A null listener means events of that kind are dropped.
     */
    @Volatile private var legStatusListener: ((String, Exception?, LegStatus) -> Unit)? = null
    @Volatile private var inviteListener: ((String, Boolean, String) -> Unit)? = null
    @Volatile private var inviteCancelListener: ((String, String) -> Unit)? = null
    @Volatile private var hangupListener: ((String, RTCStats?, String) -> Unit)? = null
    @Volatile private var sessionErrorListener: ((SessionError) -> Unit)? = null

    init {
        media.delegate = object : MediaClientDelegate {
            // The media engine reports on its own threads, so each report is moved onto the
            // dispatch thread before it reaches the core.
            override fun onRtcStats(id: String, stats: RTCStats) = onDispatcher { core.dispatch(RtcStatsReceived(id, stats)) }
            override fun onMediaConnectionStateChange(id: String, state: MediaConnectionState) =
                onDispatcher { core.dispatch(MediaConnectionStateChanged(id, state)) }
        }
        // This is queued from init, before the constructor returns. On this first-in-first-out
        // thread it therefore runs ahead of any task from a public method.
        onDispatcher { core.store.subscribe(RemoteEventReducer::class) { StoredSubscription(::onRemoteEvent) } }
    }

    private fun onDispatcher(block: () -> Unit) = dispatcher.execute(block)

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    /**
     * Wraps a core callback so the caller's callback runs on the main looper with the same error
     * and result, whichever thread the core answers on.
     */
    private fun <T> onMain(callback: (Exception?, T?) -> Unit): (Exception?, T?) -> Unit =
        { error, result -> post { callback(error, result) } }

    private fun onMain(callback: (Exception?) -> Unit): (Exception?) -> Unit = { error -> post { callback(error) } }

    /** Hands the last remote event, or this side's own end of a call, to its listener. */
    private fun onRemoteEvent() {
        // Only these five event kinds reach a listener; any other last event is ignored.
        when (val event = core.store.getState(RemoteEventReducer::class).lastEvent) {
            is CallInvite -> {
                // True when the calls map holds any id other than the invite's own. For example,
                // keys {A} with an invite for B give true, while keys {B} alone give false.
                val activeCall = core.store.getState(CallReducer::class).calls.keys.any { it != event.callId }
                post { inviteListener?.invoke(event.callId, activeCall, event.from) }
            }
            is CallCancelled -> post { inviteCancelListener?.invoke(event.callId, event.reason) }
            is CallHungUp -> {
                // Null when no stats are stored under this call id.
                val quality = core.store.getState(MediaEventReducer::class).stats[event.callId]
                post { hangupListener?.invoke(event.callId, quality, event.reason) }
            }
            is LegStatusChanged -> post { legStatusListener?.invoke(event.callId, null, event.status) }
            is SessionLost -> post { sessionErrorListener?.invoke(SessionError(event.reason)) }
        }
    }

    /**
     * Only the API URL and the websocket-invites flag are carried into the core's config.
     */
    fun setConfig(config: VGClientConfig) = onDispatcher {
        core.dispatch(SetConfig(ConfigState(config.apiUrl, config.enableWebsocketInvites)))
    }

    fun createSession(token: String, callback: (Exception?, String?) -> Unit) =
        onDispatcher { core.createSession(token, onMain(callback)) }

    /** Calls context["to"]; the callback gets the call id. */
    fun serverCall(context: Map<String, String>?, callback: (Exception?, String?) -> Unit) =
        onDispatcher { core.serverCall(context.orEmpty(), onMain(callback)) }

    /**
     * Like the other call commands, this returns at once, and the outcome arrives through the
     * callback on the main looper.
     */
    fun answer(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.answer(callId, onMain(callback)) }

    fun reject(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.reject(callId, onMain(callback)) }

    fun hangup(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.hangup(callId, onMain(callback)) }

    fun mute(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.mute(callId, onMain(callback)) }

    fun unmute(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.unmute(callId, onMain(callback)) }

    fun enableEarmuff(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.enableEarmuff(callId, onMain(callback)) }

    fun disableEarmuff(callId: String, callback: (Exception?) -> Unit) = onDispatcher { core.disableEarmuff(callId, onMain(callback)) }

    fun getLeg(callId: String, callback: (Exception?, Leg?) -> Unit) = onDispatcher { core.getLeg(callId, onMain(callback)) }

    fun registerDevicePushToken(token: String, callback: (Exception?, String?) -> Unit) =
        onDispatcher { core.registerDevicePushToken(token, onMain(callback)) }

    fun unregisterDevicePushToken(deviceId: String, callback: (Exception?) -> Unit) =
        onDispatcher { core.unregisterDevicePushToken(deviceId, onMain(callback)) }

    /**
     * Replaces any earlier listener. When onRemoteEvent calls it, the error is null.
     */
    fun setOnLegStatusUpdate(listener: (callId: String, error: Exception?, status: LegStatus) -> Unit) {
        legStatusListener = listener
    }

    /** activeCall tells whether another call is under way when the invite arrives. */
    fun setCallInviteListener(listener: (callId: String, activeCall: Boolean, from: String) -> Unit) {
        inviteListener = listener
    }

    fun setCallInviteCancelListener(listener: (callId: String, reason: String) -> Unit) {
        inviteCancelListener = listener
    }

    /** quality is the call's last media stats; reason is local_hangup or local_reject when this side ended it. */
    fun setOnCallHangupListener(listener: (callId: String, quality: RTCStats?, reason: String) -> Unit) {
        hangupListener = listener
    }

    fun setSessionErrorListener(listener: (SessionError) -> Unit) {
        sessionErrorListener = listener
    }

    companion object {
        /**
         * Each call builds a new client with its own dispatch thread, media client and core.
         */
        fun createClient(context: Context) = VoiceClient(context)
    }
}

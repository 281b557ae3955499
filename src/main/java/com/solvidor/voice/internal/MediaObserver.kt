/*
 * Passes a peer connection's state changes to the media delegate, keyed by leg id, after mapping
 * the engine's connection states to the core's. The observer is created before its Media, so media
 * and the other fields are set afterwards. Until both media and its leg id are set, a state change
 * is only logged.
 */
package com.solvidor.voice.internal

import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.webrtc.AudioSource
import com.solvidor.webrtc.AudioTrack
import com.solvidor.webrtc.PeerConnection

/**
 * Hears a peer connection's state and hands it to the client's delegate under the leg id.
 */
internal class MediaObserver(private val logger: TopicLoggerAdapter) : PeerConnection.Observer {
    /**
     * Set after construction, because Media takes this observer in its own constructor.
     */
    var media: Media? = null
    var pc: PeerConnection? = null
    var audioTrack: AudioTrack? = null
    var audioSource: AudioSource? = null

    override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) {
        logger.d("onConnectionChange $newState for $media")
        val media = media ?: return
        // A change that arrives before the leg id is known is dropped, not queued.
        val legId = media.legId ?: return
        media.client.delegate?.onMediaConnectionStateChange(legId, coreConnectionState(newState))
    }
}

/**
 * Maps each of the six engine states to the core state of the same name.
 */
internal fun coreConnectionState(state: PeerConnection.PeerConnectionState) = when (state) {
    PeerConnection.PeerConnectionState.NEW -> MediaConnectionState.New
    PeerConnection.PeerConnectionState.CONNECTING -> MediaConnectionState.Connecting
    PeerConnection.PeerConnectionState.CONNECTED -> MediaConnectionState.Connected
    PeerConnection.PeerConnectionState.DISCONNECTED -> MediaConnectionState.Disconnected
    PeerConnection.PeerConnectionState.FAILED -> MediaConnectionState.Failed
    PeerConnection.PeerConnectionState.CLOSED -> MediaConnectionState.Closed
}

package com.solvidor.voice.internal

import com.solvidor.webrtc.PeerConnection

/**
 * One leg's peer connection; the leg id is known once the call has one.
 */
internal class Media(
    val client: WebRTCClient,
    val pc: PeerConnection,
    val observer: MediaObserver
) {
    var legId: String? = null

    /** The native audio processor's handle while noise suppression is on. */
    var internalAudioProcessor: Long? = null

    override fun toString() = "Media(legId=$legId)"
}

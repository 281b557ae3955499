/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had:
 * tracks, which enable and disable, and the senders, receivers and transceivers that hold them.
 */
package com.solvidor.webrtc

open class MediaStreamTrack(val id: String) {
    private var enabled = true
    var disposed = false
        private set

    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

class AudioSource {
    var disposed = false
        private set

    fun dispose() {
        disposed = true
    }
}

class AudioTrack(id: String, val nativeAudioTrack: Long) : MediaStreamTrack(id)

class RtpSender(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpReceiver {
    var disposed = false
        private set

    fun dispose() {
        disposed = true
    }
}

class RtpTransceiver(val mid: String, val sender: RtpSender)

/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had:
 * session descriptions and the callbacks that carry them.
 */
package com.solvidor.webrtc

class MediaConstraints

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(sessionDescription: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

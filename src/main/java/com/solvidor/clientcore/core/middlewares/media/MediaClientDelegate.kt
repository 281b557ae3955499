package com.solvidor.clientcore.core.middlewares.media

import com.solvidor.clientcore.core.reducers.call.RTCStats

/**
 * Receives per-leg stats and connection state changes pushed by the media client, keyed by leg id.
 */
interface MediaClientDelegate {
    fun onRtcStats(id: String, stats: RTCStats)

    fun onMediaConnectionStateChange(id: String, state: MediaConnectionState)
}

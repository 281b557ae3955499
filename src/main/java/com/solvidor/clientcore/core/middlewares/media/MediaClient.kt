package com.solvidor.clientcore.core.middlewares.media

import com.solvidor.clientcore.core.api.errors.MediaClientError

/**
 * The media side of calls, keyed by leg id. Each closure is called once.
 */
interface MediaClient {
    var delegate: MediaClientDelegate?

    /** Creates an offer; the closure's last argument registers the media under its leg id. */
    fun enableMediaOutbound(closure: (Exception?, String?, (String) -> Unit) -> Unit)

    /** Takes a remote offer and answers it. */
    fun enableMediaInbound(rtcId: String, offerSDP: String, closure: (Exception?, String?) -> Unit)

    fun processAnswer(id: String, sdp: String, closure: (MediaClientError?) -> Unit)

    fun disableMedia(id: String, closure: (MediaClientError?) -> Unit)

    fun mute(id: String, closure: (MediaClientError?) -> Unit)

    fun unmute(id: String, closure: (MediaClientError?) -> Unit)

    fun enableNoiseSuppression(id: String, closure: (MediaClientError?) -> Unit)

    fun disableNoiseSuppression(id: String, closure: (MediaClientError?) -> Unit)

    /** Reports the leg's stats to the delegate every interval milliseconds while connected. */
    fun enableRtcStatsCollection(id: String, interval: Number, closure: (MediaClientError?) -> Unit)

    fun getMediaConnectionState(id: String): MediaConnectionState
}

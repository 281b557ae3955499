/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had: a
 * peer connection that makes and takes SDP text from its tracks. It connects once its local and
 * remote descriptions are both set; no media flows, and its stats count from that moment.
 */
package com.solvidor.webrtc

import java.math.BigInteger

class PeerConnection internal constructor(
    private val observer: Observer,
    val nativePeerConnection: Long
) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class PortPrunePolicy { NO_PRUNE, PRUNE_BASED_ON_PRIORITY, KEEP_FIRST_READY }
    enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
    enum class CandidateNetworkPolicy { ALL, LOW_COST }
    enum class TcpCandidatePolicy { ENABLED, DISABLED }
    enum class RtcpMuxPolicy { NEGOTIATE, REQUIRE }
    enum class BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class IceServer

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var presumeWritableWhenFullyRelayed = false
        var turnPortPrunePolicy = PortPrunePolicy.NO_PRUNE
        var iceCandidatePoolSize = 0
        var iceBackupCandidatePairPingInterval = -1
        var iceConnectionReceivingTimeout = -1
        var audioJitterBufferFastAccelerate = false
        var audioJitterBufferMaxPackets = 50
        var maxIPv6Networks = 5
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
        var candidateNetworkPolicy = CandidateNetworkPolicy.ALL
        var tcpCandidatePolicy = TcpCandidatePolicy.ENABLED
        var rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE
        var bundlePolicy = BundlePolicy.BALANCED
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onConnectionChange(newState: PeerConnectionState)
    }

    private var state = PeerConnectionState.NEW
    private var localDescription: SessionDescription? = null
    private var remoteDescription: SessionDescription? = null
    private var connectedAt = 0L

    val transceivers = mutableListOf<RtpTransceiver>()
    val receivers = mutableListOf<RtpReceiver>()

    fun connectionState() = state

    fun addTrack(track: MediaStreamTrack): RtpSender {
        val sender = RtpSender(track)
        transceivers.add(RtpTransceiver(transceivers.size.toString(), sender))
        return sender
    }

    private fun sdp(type: String, mids: List<String>): String {
        val lines = mutableListOf("v=0", "o=- $nativePeerConnection 2 IN IP4 127.0.0.1", "s=$type", "t=0 0")
        mids.forEach { mid ->
            val track = transceivers.firstOrNull { it.mid == mid }?.sender?.track()
            lines += listOf(
                "m=audio 9 UDP/TLS/RTP/SAVPF 111",
                "a=mid:$mid",
                if (track != null) "a=sendrecv" else "a=recvonly",
                "a=msid:- ${track?.id ?: "none"}",
                "a=rtpmap:111 opus/48000/2"
            )
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private fun mids(description: String) =
        description.lines().filter { it.startsWith("a=mid:") }.map { it.removePrefix("a=mid:").trim() }

    /**
     * The constraints are ignored here, as in createAnswer, whereas WebRTC applies options such as
     * OfferToReceiveAudio from them.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (state == PeerConnectionState.CLOSED) return observer.onCreateFailure("The connection is closed")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp("offer", transceivers.map { it.mid })))
    }

    /**
     * Unlike createOffer, this does not check for a closed connection, on which WebRTC reports a
     * create failure.
     */
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remoteDescription
        if (offer?.type != SessionDescription.Type.OFFER) {
            return observer.onCreateFailure("An answer needs a remote offer")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp("answer", mids(offer.description))))
    }

    /**
     * Any description is accepted, even on a closed connection or as an answer with no remote
     * offer, where WebRTC's setLocalDescription reports a failure.
     */
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        localDescription = sdp
        observer.onSetSuccess()
        connectIfNegotiated()
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        val failure = when {
            state == PeerConnectionState.CLOSED -> "The connection is closed"
            !sdp.description.startsWith("v=0") -> "Not a session description"
            sdp.type == SessionDescription.Type.ANSWER && localDescription?.type != SessionDescription.Type.OFFER ->
                "An answer needs a local offer"
            else -> null
        }
        if (failure != null) return observer.onSetFailure(failure)

        remoteDescription = sdp
        // Mids that the local side has no transceiver for get one that only receives.
        mids(sdp.description).forEach { mid ->
            receivers.add(RtpReceiver())
            if (transceivers.none { it.mid == mid }) transceivers.add(RtpTransceiver(mid, RtpSender(null)))
        }
        observer.onSetSuccess()
        connectIfNegotiated()
    }

    /**
     * CONNECTING and CONNECTED reach the observer back to back inside the set call, on the
     * caller's thread; WebRTC reports them later, on its signaling thread, after ICE and DTLS.
     */
    private fun connectIfNegotiated() {
        if (localDescription != null && remoteDescription != null && state == PeerConnectionState.NEW) {
            change(PeerConnectionState.CONNECTING)
            connectedAt = System.currentTimeMillis()
            change(PeerConnectionState.CONNECTED)
        }
    }

    private fun change(newState: PeerConnectionState) {
        state = newState
        observer.onConnectionChange(newState)
    }

    fun close() {
        if (state != PeerConnectionState.CLOSED) change(PeerConnectionState.CLOSED)
    }

    var disposed = false
        private set

    /** Closes, and frees the connection with its senders' tracks and its receivers. */
    fun dispose() {
        close()
        transceivers.forEach { it.sender.track()?.dispose() }
        receivers.forEach { it.dispose() }
        disposed = true
    }

    /** Counts 20 ms Opus packets of 160 bytes each way since the connection was made. */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val packets = if (state == PeerConnectionState.CONNECTED) (System.currentTimeMillis() - connectedAt) / 20 else 0L
        val bytes = BigInteger.valueOf(packets * 160)
        val stats = listOf(
            RTCStats("in", "inbound-rtp", mapOf(
                "packetsReceived" to packets, "packetsLost" to 0, "bytesReceived" to bytes, "jitter" to 0.0
            )),
            RTCStats("out", "outbound-rtp", mapOf("packetsSent" to packets, "bytesSent" to bytes)),
            // As in the engine, a round-trip time is reported only once one is measured: here
            // after the first second.
            RTCStats("remote-in", "remote-inbound-rtp", mapOf("packetsLost" to 0, "jitter" to 0.0) +
                (if (packets >= 50) mapOf("roundTripTime" to 0.0) else emptyMap()))
        )
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, stats.associateBy { it.id }))
    }
}

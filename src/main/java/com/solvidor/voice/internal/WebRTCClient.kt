/*
 * Implements an audio-only MediaClient on a WebRTC stack, with one peer connection and one local
 * audio track per call, kept in activeConnections under its leg id. An inbound call is registered
 * at once, gets the remote offer set and then answers it. An outbound call creates an offer and is
 * registered only when the caller invokes the callback it is handed with a leg id. Until then, the
 * other methods report MediaNotFound for it. Results go back through closures, often from WebRTC
 * observer threads. One stats timer is shared by all calls and is replaced on each
 * enableRtcStatsCollection call.
 */
package com.solvidor.voice.internal

import scheduling.FunctionTimerTask
import scheduling.RtcStatsTimer
import android.content.Context
import com.solvidor.android_core.InternalSolvidorAPI
import com.solvidor.clientcore.core.api.errors.CreateAnswerError
import com.solvidor.clientcore.core.api.errors.CreateMediaError
import com.solvidor.clientcore.core.api.errors.CreateOfferError
import com.solvidor.clientcore.core.api.errors.MediaClientError
import com.solvidor.clientcore.core.api.errors.MediaNotFound
import com.solvidor.clientcore.core.api.errors.NoiseSuppressionAlreadyDisabled
import com.solvidor.clientcore.core.api.errors.NoiseSuppressionAlreadyEnabled
import com.solvidor.clientcore.core.api.errors.PeerConnectionNotFound
import com.solvidor.clientcore.core.api.errors.ProcessAnswerError
import com.solvidor.clientcore.core.api.errors.ProcessOfferError
import com.solvidor.clientcore.core.api.errors.TrackNotFound
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.clientcore.core.middlewares.media.MediaClient
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate
import com.solvidor.clientcore.core.middlewares.media.MediaConnectionState
import com.solvidor.clientcore.core.reducers.call.RTCStats
import com.solvidor.voice.utils.MediaUtils
import com.solvidor.webrtc.Logging
import com.solvidor.webrtc.MediaConstraints
import com.solvidor.webrtc.PeerConnection
import com.solvidor.webrtc.PeerConnectionFactory
import com.solvidor.webrtc.RTCStatsCollectorCallback
import com.solvidor.webrtc.SdpObserver
import com.solvidor.webrtc.SessionDescription
import java.math.BigInteger
import java.util.Timer

/**
 * Construction starts up the WebRTC library with its native library name and verbose logging sent
 * to webRTCLogger, copies the audio ML model files from ctx, then builds the factory. Each new
 * instance repeats all of these steps.
 */
@InternalSolvidorAPI
class WebRTCClient(
    ctx: Context,
    logger: LoggerAdapter,
    override var delegate: MediaClientDelegate? = null
) : MediaClient {
    /**
     * One timer for every connection. It is null while no collection runs, is created lazily in
     * enableRtcStatsCollection, and is cleared by its own task once the watched connection ends.
     */
    internal var rtcStatsTimer: RtcStatsTimer? = null
    internal val logger = logger.withTopic(Topic.Media.Client)
    /**
     * Inside property initializers the constructor parameter shadows the property, so WebRTC's
     * native logs go to the logger passed in, without the Media.Client topic.
     */
    private val webRTCLogger: WebRTCLogger = WebRTCLogger(logger)
    private val factory: PeerConnectionFactory

    /**
     * Maps a leg id to its call. It is a plain map with no locking. Entries are added in
     * enableMediaInbound and through the outbound register callback, and are removed only in
     * disableMedia.
     */
    private val activeConnections: MutableMap<String, Media> = mutableMapOf()

    init {
        // This must run before PeerConnectionFactory.builder(), which needs the library to be
        // initialized.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory
                .InitializationOptions.builder(ctx)
                .setNativeLibraryName("solvidor-voice-sdk")
                .setInjectableLogger(webRTCLogger, Logging.Severity.LS_VERBOSE)
                .createInitializationOptions()
        )

        // This runs at construction, before any noise-suppression processor can be created for a
        // call.
        MediaUtils.copyAudioMlModels(ctx)

        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
    }

    // Synchronized with the task's own teardown on the timer thread, so no task is scheduled on a
    // timer that it has just cancelled.
    @Synchronized
    override fun enableRtcStatsCollection(id: String, interval: Number, closure: (MediaClientError?) -> Unit) {
        if (rtcStatsTimer == null) {
            rtcStatsTimer = RtcStatsTimer(Timer(), null)
        }

        val media = activeConnections[id]
        if (media == null) {
            closure(MediaNotFound(id))
            return
        }

        // Fractional intervals are truncated, so 1500.9 becomes 1500. java.util.Timer throws
        // IllegalArgumentException for a period of zero or less.
        val period = interval.toLong()
        rtcStatsTimer?.apply {
            // Each call replaces the task on the shared timer, cancelling the one before. The task
            // ends itself once the connection leaves NEW, CONNECTING or CONNECTED.
            task?.cancel()
            // A fresh task is built on every call because a java.util.TimerTask cannot be
            // scheduled again once it has been scheduled or cancelled.
            task = FunctionTimerTask {
                when (media.pc.connectionState()) {
                    PeerConnection.PeerConnectionState.CONNECTED -> {
                        // getStats delivers the report later on a WebRTC thread, so this callback
                        // reads delegate when the report arrives, not when the task was scheduled.
                        val callbackAdapter = RTCStatsCollectorCallback { report ->
                            var packetsReceived = 0L
                            var packetsLost = 0
                            var bytesReceived = BigInteger.ZERO
                            var jitter = 0.0

                            var packetsSent = 0L
                            var bytesSent = BigInteger.ZERO

                            var remotePacketsLost = 0
                            var remoteJitter = 0.0
                            var roundTripTime = 0.0

                            // Each matching stat overwrites the variables, so if several stats
                            // share a type, the last one in map order wins. A type that never
                            // appears, or a member that a stat lacks (a round-trip time not yet
                            // measured), counts as zero.
                            for ((_, stat) in report.statsMap) {
                                // The type strings are the standard WebRTC stats types: local
                                // receive, local send, and what the far end reports about our sent
                                // stream.
                                when (stat.type) {
                                    "inbound-rtp" -> {
                                        // A member of another boxed type makes the cast throw a
                                        // ClassCastException. Only a missing member falls back to
                                        // the default.
                                        packetsReceived = stat.members["packetsReceived"] as Long? ?: 0L
                                        packetsLost = stat.members["packetsLost"] as Int? ?: 0
                                        bytesReceived = stat.members["bytesReceived"] as BigInteger? ?: BigInteger.ZERO
                                        jitter = stat.members["jitter"] as Double? ?: 0.0
                                    }

                                    "outbound-rtp" -> {
                                        packetsSent = stat.members["packetsSent"] as Long? ?: 0L
                                        bytesSent = stat.members["bytesSent"] as BigInteger? ?: BigInteger.ZERO
                                    }

                                    "remote-inbound-rtp" -> {
                                        remotePacketsLost = stat.members["packetsLost"] as Int? ?: 0
                                        remoteJitter = stat.members["jitter"] as Double? ?: 0.0
                                        roundTripTime = stat.members["roundTripTime"] as Double? ?: 0.0
                                    }
                                }
                            }

                            // toLong keeps only the low 64 bits of a BigInteger byte count. Stats
                            // from several streams are never summed; only the last of each type is
                            // reported.
                            delegate?.onRtcStats(
                                id,
                                RTCStats(
                                    packetsReceived = packetsReceived,
                                    packetsLost = packetsLost,
                                    bytesReceived = bytesReceived.toLong(),
                                    jitter = jitter,
                                    packetsSent = packetsSent,
                                    bytesSent = bytesSent.toLong(),
                                    packetsRemoteLost = remotePacketsLost,
                                    roundTripTime = roundTripTime,
                                    remoteJitter = remoteJitter
                                )
                            )
                        }

                        // getStats returns at once, so a slow report can overlap the next tick.
                        media.pc.getStats(callbackAdapter)
                    }
                    PeerConnection.PeerConnectionState.CONNECTING,
                    PeerConnection.PeerConnectionState.NEW -> {
                        // Keep the timer running while the connection is being established.
                    }
                    else -> synchronized(this@WebRTCClient) {
                        // This cancels the shared timer itself, so collection stops for every id,
                        // not just this one. A new enableRtcStatsCollection call creates a new
                        // timer.
                        rtcStatsTimer?.apply {
                            timer.cancel()
                            task?.cancel()
                        }
                        rtcStatsTimer = null
                    }
                }
            }
            // A delay of 0 makes the first run immediate, and later runs follow every period
            // milliseconds.
            timer.scheduleAtFixedRate(task, 0, period)
        }

        // Success is reported once the task is scheduled, before any stats have been gathered.
        closure(null)
    }

    /**
     * The remote offer must already be set on pc, which processOffer ensures. The observer is
     * reused for setLocalDescription, so callback fires before the local description is applied.
     */
    private fun createAnswer(pc: PeerConnection, sdpConstraints: MediaConstraints, callback: (Exception?, String?) -> Unit) {
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                logger.d("createAnswer onCreateSuccess")

                if (sessionDescription != null) {
                    pc.setLocalDescription(this, sessionDescription)

                    // The caller gets the output of modifySdp, while the peer connection keeps the
                    // unmodified sessionDescription.
                    callback(null, MediaUtils.modifySdp(sessionDescription.description))
                } else {
                    logger.e("createAnswer SDP null")
                    callback(CreateAnswerError("SDP is null"), null)
                }
            }

            override fun onSetSuccess() {
                logger.d("createOffer onSetSuccess")
            }

            // Only create failures reach callback. A set failure is only logged, because the
            // caller has already received the answer text by then.
            override fun onCreateFailure(error: String?) {
                logger.e("createOffer onCreateFailure")
                callback(CreateAnswerError(error), null)
            }

            override fun onSetFailure(error: String?) {
                logger.e("createOffer onSetFailure")
            }
        }, sdpConstraints)
    }

    /**
     * Returns null only when the factory cannot create a peer connection. In that case nothing
     * else has been created yet, so nothing needs freeing.
     */
    private fun createMedia(): Media? {
        val observer = MediaObserver(logger)
        // With no ICE servers, and TCP candidates disabled below, only local UDP host candidates
        // can be gathered.
        val iceServers = listOf<PeerConnection.IceServer>()
        val config = PeerConnection.RTCConfiguration(iceServers)
        config.presumeWritableWhenFullyRelayed = false
        config.turnPortPrunePolicy = PeerConnection.PortPrunePolicy.NO_PRUNE
        config.iceCandidatePoolSize = 0
        config.iceBackupCandidatePairPingInterval = -1
        config.iceConnectionReceivingTimeout = 1000

        config.audioJitterBufferFastAccelerate = false
        config.audioJitterBufferMaxPackets = 50
        config.maxIPv6Networks = 5

        // Candidates are gathered a single time and are not gathered again after a network change.
        config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        config.candidateNetworkPolicy = PeerConnection.CandidateNetworkPolicy.ALL
        config.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
        config.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE
        config.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN

        val pc = factory.createPeerConnection(config, observer) ?: return null
        val media = Media(this, pc, observer)
        // The observer and the Media point at each other, and the observer also holds the pc,
        // track and source that disableMedia and enableNoiseSuppression read from it.
        observer.media = media

        // Each call owns its own source. It is disposed in disableMedia, or in enableMediaOutbound
        // if the offer fails.
        val audioSource = factory.createAudioSource(MediaConstraints())
        val audioTrack = factory.createAudioTrack("audio", audioSource)
        observer.pc = pc
        observer.audioTrack = audioTrack
        observer.audioSource = audioSource
        // The track is added before any offer or answer is created, so the SDP carries an audio
        // section for it.
        pc.addTrack(audioTrack)

        return media
    }

    /**
     * Mirrors createAnswer. callback gets either an error or the modified SDP, never both.
     */
    private fun createOffer(pc: PeerConnection, sdpConstraints: MediaConstraints, callback: (Exception?, String?) -> Unit) {
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                logger.d("createOffer onCreateSuccess")

                if (sessionDescription != null) {
                    pc.setLocalDescription(this, sessionDescription)

                    // The caller gets the output of modifySdp, while the peer connection keeps the
                    // unmodified sessionDescription.
                    callback(null, MediaUtils.modifySdp(sessionDescription.description))
                } else {
                    logger.e("createOffer SDP null")
                    callback(CreateOfferError("SDP is null"), null)
                }
            }

            override fun onSetSuccess() {
                logger.d("createOffer onSetSuccess")
            }

            override fun onCreateFailure(error: String?) {
                logger.e("createOffer onCreateFailure")
                callback(CreateOfferError(error), null)
            }

            override fun onSetFailure(error: String?) {
                logger.e("createOffer onSetFailure")
            }
        }, sdpConstraints)
    }

    /**
     * closure runs once, with null when the remote offer is applied or with ProcessOfferError when
     * it fails. onCreateFailure only logs, because no description is created here.
     */
    private fun processOffer(id: String, pc: PeerConnection, sdp: String, closure: (MediaClientError?) -> Unit) {
        logger.d("processOffer() activeConnections: $activeConnections")
        // Set the remote description to start the handshake process.
        val sdp = SessionDescription(SessionDescription.Type.OFFER, sdp)
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                logger.d("setRemoteDescription onCreateSuccess")
            }

            override fun onSetSuccess() {
                logger.d("setRemoteDescription onSetSuccess")
                closure(null)
            }

            override fun onCreateFailure(error: String?) {
                logger.e("setRemoteDescription onCreateFailure: $error")
            }

            override fun onSetFailure(error: String?) {
                logger.e("setRemoteDescription onSetFailure: $error")
                closure(ProcessOfferError(id, error))
            }
        }, sdp)
    }

    /**
     * The entry is removed before anything else, so an unknown or already removed id reports
     * success. This makes repeated calls harmless.
     */
    override fun disableMedia(id: String, closure: (MediaClientError?) -> Unit) {
        logger.d("disableMedia() activeConnections: $activeConnections")
        val media = activeConnections.remove(id)
        if (media == null) {
            closure(null)
            return
        }

        // Noise suppression still on is disabled, which frees its native processor.
        media.internalAudioProcessor?.let { MediaUtils.disableInsertableStream(it) }
        media.internalAudioProcessor = null

        // Close the peer connection, dispose of its sender tracks and receivers, then of the
        // connection itself and its audio source.
        val success = media.observer.pc?.run {
            // Closing first stops media flow before the sender tracks and receivers are disposed.
            // The connection itself is disposed last among its parts.
            close()

            transceivers?.forEach {
                it.sender.track()?.dispose()
            }

            receivers?.forEach {
                it.dispose()
            }

            dispose()
            // The source is disposed after the peer connection and the track that used it.
            media.observer.audioSource?.dispose()
            true
        } ?: false

        // With no pc on the observer, the entry is already gone from the map, yet the caller gets
        // PeerConnectionNotFound.
        closure(if (success) null else PeerConnectionNotFound(id))
    }

    /**
     * There are three outcomes. An unknown id gives MediaNotFound and sets handled to true. A live
     * processor is disabled, cleared and reported as null. A known id without a processor makes
     * the inner elvis yield false, and the caller gets NoiseSuppressionAlreadyDisabled.
     */
    override fun disableNoiseSuppression(id: String, closure: (MediaClientError?) -> Unit) {
        logger.d("disableNoiseSuppression() activeConnections: $activeConnections")

        val handled = activeConnections[id]?.run {
            internalAudioProcessor?.let {
                MediaUtils.disableInsertableStream(it)
                internalAudioProcessor = null
                closure(null)
                true
            } ?: false
        } ?: let {
            closure(MediaNotFound(id))
            true
        }

        if (!handled) {
            closure(NoiseSuppressionAlreadyDisabled())
        }
    }

    /**
     * The media is registered before the offer is processed, so a failed offer or answer leaves
     * the entry in the map until disableMedia removes it.
     */
    override fun enableMediaInbound(rtcId: String, offerSDP: String, closure: (Exception?, String?) -> Unit) {
        val media = createMedia()
        if (media == null) {
            closure(CreateMediaError(), null)
        } else {
            media.legId = rtcId
            activeConnections[rtcId] = media
            logger.d("enableMediaInbound() media: $media activeConnections: $activeConnections")
            // let returns Unit, which is non-null, when error is set, so createAnswer runs only
            // when the offer was applied. The answer or its error then goes straight to closure.
            processOffer(rtcId, media.pc, offerSDP) { error ->
                error?.let {
                    closure(error, null)
                } ?: createAnswer(
                    pc = media.pc,
                    sdpConstraints = MediaConstraints(),
                    callback = { exception, answer -> closure(exception, answer) }
                )
            }
        }
    }

    /**
     * The third closure argument registers the media under a leg id. If the media cannot be
     * created, that register function does nothing.
     */
    override fun enableMediaOutbound(closure: (Exception?, String?, (String) -> Unit) -> Unit) {
        val media = createMedia()
        if (media == null) {
            closure(CreateMediaError(), null) { _ -> }
        } else {
            logger.d("enableMediaOutbound() media: $media activeConnections: $activeConnections")

            createOffer(media.pc, MediaConstraints()) { error, result ->
                logger.d("createOfferCallback() media: $media activeConnections: $activeConnections")
                // A failed offer is never registered, so its connection and source are freed here.
                if (error != null) {
                    // A failed offer is never registered, so disableMedia could not reach it. Its
                    // connection and source are disposed here.
                    media.pc.dispose()
                    media.observer.audioSource?.dispose()
                }
                closure(error, result) { legId ->
                    media.legId = legId
                    activeConnections[legId] = media
                }
            }
        }
    }
    
    /**
     * The checks run in order: known id, peer connection, audio track, then not already enabled.
     * Each failure reports its own error and changes nothing.
     */
    override fun enableNoiseSuppression(id: String, closure: (MediaClientError?) -> Unit) {
        logger.d("enableNoiseSuppression() activeConnections: $activeConnections")
        val media = activeConnections[id]
        if (media == null) {
            closure(MediaNotFound(id))
            return
        }

        val pc = media.observer.pc
        if (pc == null) {
            closure(PeerConnectionNotFound(id))
            return
        }

        val audioTrack = media.observer.audioTrack
        if (audioTrack == null) {
            closure(TrackNotFound(id))
            return
        }

        if (media.internalAudioProcessor != null) {
            closure(NoiseSuppressionAlreadyEnabled())
            return
        }

        // The processor works on the native peer connection and track handles and is given the
        // delegate held at this moment.
        val audioProcessor = MediaUtils.createAudioProcessor(
            id,
            pc.nativePeerConnection,
            audioTrack.nativeAudioTrack,
            logger,
            delegate
        )

        // The processor is stored after it is enabled. disableNoiseSuppression or disableMedia
        // later disables it through MediaUtils.disableInsertableStream.
        MediaUtils.enableInsertableStream(audioProcessor)
        media.internalAudioProcessor = audioProcessor

        closure(null)
    }

    /**
     * An unknown id, or a connection with no state, yields Unknown. Otherwise the WebRTC state
     * goes through coreConnectionState.
     */
    override fun getMediaConnectionState(id: String): MediaConnectionState {
        return activeConnections[id]?.pc?.connectionState()?.let {
            coreConnectionState(it)
        } ?: MediaConnectionState.Unknown
    }

    /**
     * Tracks are disabled, not removed, so the connection stays up. If a transceiver has no sender
     * track, the loop stops with TrackNotFound, and tracks already handled stay disabled. For
     * example, with transceivers [a, none], a is disabled and then TrackNotFound is reported.
     */
    override fun mute(id: String, closure: (MediaClientError?) -> Unit) {
        logger.d("mute() activeConnections: $activeConnections")
        val media = activeConnections[id]
        if (media == null) {
            closure(MediaNotFound(id))
            return
        }

        // An empty transceiver list changes nothing and still reports success.
        val transceivers = media.pc.transceivers
        transceivers.forEach {
            val track = it.sender.track()
            if (track != null) {
                track.setEnabled(false)
            } else {
                closure(TrackNotFound(id))
                return
            }
        }

        closure(null)
    }

    /**
     * This only finds an outbound call after its leg id has been registered through the
     * enableMediaOutbound callback. closure runs once, on set success or set failure.
     */
    override fun processAnswer(id: String, sdp: String, closure: (MediaClientError?) -> Unit) {
        logger.d("processAnswer() activeConnections: $activeConnections")
        val media = activeConnections[id]
        if (media == null) {
            closure(MediaNotFound(id))
            return
        }

        // Set the remote description to start the handshake process.
        val sdp = SessionDescription(SessionDescription.Type.ANSWER, sdp)
        media.pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sessionDescription: SessionDescription?) {
                logger.d("setRemoteDescription onCreateSuccess")
            }

            override fun onSetSuccess() {
                logger.d("setRemoteDescription onSetSuccess")
                closure(null)
            }

            override fun onCreateFailure(error: String?) {
                logger.e("setRemoteDescription onCreateFailure: $error")
            }

            override fun onSetFailure(error: String?) {
                logger.e("setRemoteDescription onSetFailure: $error")
                closure(ProcessAnswerError(id, error))
            }
        }, sdp)
    }

    /**
     * Mirrors mute with setEnabled(true). It stops at the first transceiver without a sender
     * track, leaving the earlier tracks enabled.
     */
    override fun unmute(id: String, closure: (MediaClientError?) -> Unit) {
        logger.d("unmute() activeConnections: $activeConnections")
        val media = activeConnections[id]
        if (media == null) {
            closure(MediaNotFound(id))
            return
        }

        val transceivers = media.pc.transceivers
        transceivers.forEach {
            val track = it.sender.track()
            if (track != null) {
                track.setEnabled(true)
            } else {
                closure(TrackNotFound(id))
                return
            }
        }

        closure(null)
    }
}

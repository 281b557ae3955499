/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had:
 * the factory. initialize loads the native library under the name it is given.
 */
package com.solvidor.webrtc

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor(
        val nativeLibraryName: String,
        val logger: Loggable?,
        val severity: Logging.Severity
    ) {
        class Builder(private val context: Context) {
            private var nativeLibraryName = "jingle_peerconnection_so"
            private var logger: Loggable? = null
            private var severity = Logging.Severity.LS_NONE

            fun setNativeLibraryName(name: String) = apply { nativeLibraryName = name }

            fun setInjectableLogger(logger: Loggable, severity: Logging.Severity) = apply {
                this.logger = logger
                this.severity = severity
            }

            fun createInitializationOptions() = InitializationOptions(nativeLibraryName, logger, severity)
        }

        companion object {
            fun builder(context: Context) = Builder(context)
        }
    }

    class Builder {
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(
        config: PeerConnection.RTCConfiguration,
        observer: PeerConnection.Observer
    ): PeerConnection? = PeerConnection(observer, handles.incrementAndGet())

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id, handles.incrementAndGet())

    companion object {
        private val handles = AtomicLong()
        private val loadedLibraries = mutableSetOf<String>()

        @Volatile
        internal var logger: Loggable? = null

        @Synchronized
        fun initialize(options: InitializationOptions) {
            if (loadedLibraries.add(options.nativeLibraryName)) {
                System.loadLibrary(options.nativeLibraryName)
            }
            logger = options.logger?.takeIf { options.severity != Logging.Severity.LS_NONE }
            logger?.onLogMessage("Initialized with ${options.nativeLibraryName}", Logging.Severity.LS_INFO, "PeerConnectionFactory")
        }

        fun builder() = Builder()
    }
}

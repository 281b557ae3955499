/*
 * Forwards the media engine's log lines to the SDK logger under the media-client topic, each
 * prefixed with the engine's tag.
 */
package com.solvidor.voice.internal

import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.webrtc.Loggable
import com.solvidor.webrtc.Logging

/**
 * Passes the media engine's own log lines to the SDK's logger.
 */
internal class WebRTCLogger(logger: LoggerAdapter) : Loggable {
    private val logger = logger.withTopic(Topic.Media.Client)

    override fun onLogMessage(message: String, severity: Logging.Severity, tag: String) {
        // Only errors are logged as errors; every other severity is logged as debug.
        if (severity == Logging.Severity.LS_ERROR) {
            logger.e("$tag: $message")
        } else {
            logger.d("$tag: $message")
        }
    }
}

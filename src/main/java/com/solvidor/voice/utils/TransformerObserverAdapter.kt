package com.solvidor.voice.utils

import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate

/**
 * Handed to the native audio processor, which tells it when noise suppression starts or stops.
 */
internal class TransformerObserverAdapter(
    private val legId: String,
    private val logger: TopicLoggerAdapter,
    callback: MediaClientDelegate?
) {
    // Called from native code.
    fun onStateChange(enabled: Boolean) {
        logger.d("Noise suppression ${if (enabled) "on" else "off"} for $legId")
    }
}

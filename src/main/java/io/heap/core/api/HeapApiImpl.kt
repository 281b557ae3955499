/*
 * Keeps the recorder's flags and options, and on start runs each registered source's start hook
 * with the current options. started, optedIn and paused change only through the interface methods.
 * Recording is on only while all three allow it.
 */
package io.heap.core.api

import android.app.Application
import io.heap.core.Options
import io.heap.core.api.contract.HeapApi
import io.heap.core.api.plugin.contract.Source
import io.heap.core.logs.HeapLogger
import io.heap.core.telemetry.TelemetrySource
import java.util.Date
import kotlinx.coroutines.runBlocking

/**
 * Records while started, opted in and not paused; the registered sources hear when recording
 * starts.
 */
internal class HeapApiImpl(application: Application) : HeapApi {
    /**
     * Only the telemetry source is registered.
     */
    val sources: List<Source> = listOf(TelemetrySource(application))

    var environmentId: String? = null
        private set
    var options = Options()
        private set
    var started = false
        private set
    var optedIn = false
        private set
    var paused = false
        private set

    val isRecording: Boolean
        get() = started && optedIn && !paused

    /**
     * Blocks the caller until every source's hook has returned. Sources see the options applied
     * before this call, so applyOptions must come first for them to take effect.
     */
    override fun startRecording(optedIn: Boolean) {
        started = true
        this.optedIn = optedIn
        HeapLogger.trace("Recording started, opted in: $optedIn", "HeapApi", null)
        // The sources' hooks are suspending; start waits for each of them.
        runBlocking {
            sources.forEach { it.onStartRecording(options) }
        }
    }

    override fun applyOptions(environmentId: String, options: Options) {
        this.environmentId = environmentId
        this.options = options
    }

    override fun applyMaskTextOptions(timestamp: Date) {
        // With no overrides nothing changes. Otherwise both masking flags are replaced and the
        // other options are kept.
        HeapInternal.optionsOverrides?.let { overrides ->
            options = options.copy(
                maskAllTextInputs = overrides.maskAllTextInputs,
                maskAllSensitiveInputs = overrides.maskAllSensitiveInputs
            )
        }
    }

    /**
     * Pausing leaves started and optedIn as they are, so resume brings recording back if both
     * still hold.
     */
    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
    }

    override fun optIn() {
        optedIn = true
    }

    override fun optOut() {
        optedIn = false
    }
}

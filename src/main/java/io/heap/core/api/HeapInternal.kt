/*
 * Each public entry point wraps a private counterpart in a try block that rethrows ThreadDeath and
 * hands every other Throwable to Bailer.bail, so failures never reach the caller. Each counterpart
 * first calls the fault injector, then returns without effect once Bailer reports a bail. Apart
 * from start, the calls reach the Heap API only through the heapApi getter and are skipped when it
 * is null. When the API is absent, applyOptions instead stores its arguments in preStartOptions,
 * which start applies and clears right after startRecording.
 */
package io.heap.core.api

import android.content.Context
import io.heap.core.Heap
import io.heap.core.Options
import io.heap.core.api.contract.HeapApi
import io.heap.core.common.bail.Bailer
import io.heap.core.common.bail.FaultInjector
import io.heap.core.common.bail.FaultInjector.Type
import io.heap.core.upload.contract.ExternalNetworkClient
import io.heap.core.upload.util.MessageUploader
import java.util.Date

/**
 * Guarded entry points to the Heap API; any failure is passed to [Bailer] instead of being thrown.
 */
internal object HeapInternal {

	/**
	 * Replaced wholesale on each maskTexts call, with both masking flags set to the given value
	 * and every other field left at the Options defaults.
	 */
	var optionsOverrides: Options? = null

	/**
	 * Holds only the latest applyOptions call made while no API existed; a second call before
	 * start overwrites the first.
	 */
	private var preStartOptions: Pair<String, Options>? = null
	/**
	 * Read through Heap.getHeapApi() on every access rather than cached, so each call sees the
	 * current value.
	 */
	private val heapApi: HeapApi?
		get() = Heap.getHeapApi()

	fun maskTexts(value: Boolean) {
		try {
			unsafeMaskTexts(value)
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeMaskTexts(maskTexts: Boolean) {
		// The injected fault runs before the bail check, so it is caught by the public wrapper and
		// sent to Bailer like any real failure.
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		optionsOverrides = Options(maskAllTextInputs = maskTexts, maskAllSensitiveInputs = maskTexts)
		// Stamps the masking change with the current time.
		heapApi?.applyMaskTextOptions(Date())
	}


	/**
	 * Starts recording and applies any options that were set before the start.
	 *
	 * @param context The current application context.
	 * @param optedIn The opt-in state passed to the recording start.
	 */
	@JvmStatic
	fun start(context: Context, optedIn: Boolean) {
		try {
			unsafeStart(context, optedIn)
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeStart(context: Context, recordingEnabled: Boolean) {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		// Uses the overload that takes the context and calls it without a null check, unlike the
		// getter used by the other calls.
		val heapApi = Heap.getHeapApi(context)
		heapApi.startRecording(recordingEnabled)
		// Replays stored options only after startRecording. Example: applyOptions("env", o) before
		// start leaves preStartOptions = ("env", o); start then passes them to applyOptions and
		// sets the field to null.
		preStartOptions?.let { (environmentId, opts) ->
			applyOptions(environmentId, opts)
			preStartOptions = null
		}
	}

	@JvmStatic
	fun applyOptions(environmentId: String, options: Options) {
		try {
			unsafeApplyOptions(environmentId, options)
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeApplyOptions(environmentId: String, options: Options) {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		// With an API present, the options go straight through; otherwise they wait in
		// preStartOptions until start.
		heapApi?.let {
			it.applyOptions(environmentId, options)
		} ?: run {
			preStartOptions = environmentId to options
		}
	}

	@JvmStatic
	fun pause() {
		try {
			unsafePause()
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafePause() {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		// Does nothing when the getter returns null, as do resume, optIn and optOut.
		heapApi?.pause()
	}

	@JvmStatic
	fun resume() {
		try {
			unsafeResume()
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeResume() {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		heapApi?.resume()
	}

	/** Forwards an opt-in to the Heap API, if it has been started. */
	@JvmStatic
	fun optIn() {
		try {
			unsafeOptIn()
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeOptIn() {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		heapApi?.optIn()
	}

	/** Forwards an opt-out to the Heap API, if it has been started. */
	@JvmStatic
	fun optOut() {
		try {
			unsafeOptOut()
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeOptOut() {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		heapApi?.optOut()
	}

	/**
	 * Sets the network client used by [MessageUploader].
	 *
	 * @param externalNetworkClient external network client implementation.
	 */
	fun setExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
		try {
			unsafeSetExternalNetworkClient(externalNetworkClient)
		} catch (e: ThreadDeath) {
			throw e
		} catch (bailingException: Throwable) {
			Bailer.bail(bailingException)
		}
	}

	private fun unsafeSetExternalNetworkClient(externalNetworkClient: ExternalNetworkClient?) {
		FaultInjector.injectFault(Type.HEAP_API_CALL_FAULT)
		if (Bailer.hasBailed()) {
			return
		}
		// Goes to MessageUploader directly, not through the Heap API, so it needs no started API;
		// a null client is passed on unchanged.
		MessageUploader.setExternalNetworkClient(externalNetworkClient)
	}
}

/*
 * Copies two bundled model assets into app-private storage and forwards audio-processor calls to
 * native methods, passing the copied paths along. copyAudioMlModels must run before
 * enableInsertableStream, because the paths live in a lateinit field that the enable call reads.
 * The other calls pass their handles or SDP straight through.
 */
package com.solvidor.voice.utils

import android.content.Context
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.media.MediaClientDelegate
import java.io.File
import java.io.FileOutputStream

internal object MediaUtils {

	/**
	 * Absolute paths of the copied models, in the same order as the asset list; reading it before
	 * copyAudioMlModels has run throws UninitializedPropertyAccessException.
	 */
	lateinit var audioMlModelFilePaths: Array<String>

	@JvmStatic
	fun copyAudioMlModels(context: Context) {
		audioMlModelFilePaths = listOf(
			"models/model_1.tflite", "models/model_2.tflite"
		).map { filePath ->
			context.assets.open(filePath).run {
				// Reads to the end: a compressed asset's available() and a single read() may each
				// fall short of the whole file.
				val buffer = readBytes()
				close()

				// Drops the leading folder, so models/model_1.tflite lands at
				// filesDir/model_1.tflite; FileOutputStream truncates any existing file, so each
				// call rewrites the copies.
				val file = File(context.filesDir, filePath.substringAfter("/"))
				FileOutputStream(file).run {
					write(buffer)
					flush()
					close()
				}

				file.absolutePath
			}
		}.toTypedArray()
	}

	/**
	 * Wraps the leg id, logger and optional delegate in a TransformerObserverAdapter handed to
	 * native code with both handles, and returns the native Long result.
	 */
	fun createAudioProcessor(
		legId: String,
		pcHandle: Long,
		audioTrackHandle: Long,
		logger: TopicLoggerAdapter,
		callback: MediaClientDelegate?
	): Long = nativeCreateAudioProcessorInternal(
		pcHandle,
		audioTrackHandle,
		TransformerObserverAdapter(
			legId, logger, callback
		)
	)

	fun enableInsertableStream(audioProcessorHandle: Long) =
		nativeEnableInsertableStream(audioProcessorHandle, audioMlModelFilePaths)

	fun disableInsertableStream(audioProcessorHandle: Long) =
		nativeDisableInsertableStream(audioProcessorHandle)

	fun modifySdp(sdp: String) = nativeModifySDP(sdp)

	private external fun nativeCreateAudioProcessorInternal(
		pcHandle: Long,
		audioTrackHandle: Long,
		transformerAdapter: TransformerObserverAdapter
	): Long

	private external fun nativeEnableInsertableStream(
		audioProcessorHandle: Long, audioMLModelFilePaths: Array<String>
	)

	private external fun nativeDisableInsertableStream(audioProcessorHandle: Long)

	private external fun nativeModifySDP(sdp: String): String
}

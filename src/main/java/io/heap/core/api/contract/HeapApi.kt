/*
 * The recorder's contract: start recording, apply options and masking overrides, pause or resume,
 * and opt in or out.
 */
package io.heap.core.api.contract

import io.heap.core.Options
import java.util.Date

interface HeapApi {
    fun startRecording(optedIn: Boolean)
    fun applyOptions(environmentId: String, options: Options)
    fun applyMaskTextOptions(timestamp: Date)
    fun pause()
    fun resume()
    fun optIn()
    fun optOut()
}

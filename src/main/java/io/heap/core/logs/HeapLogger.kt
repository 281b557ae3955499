/*
 * Writes the SDK's trace and error lines to Android's log under one tag, with the source shown in
 * brackets.
 */
package io.heap.core.logs

import android.util.Log

object HeapLogger {
    private const val TAG = "Heap"

    fun trace(message: String, source: String?, throwable: Throwable?) {
        Log.v(TAG, "[$source] $message", throwable)
    }

    fun error(message: String, source: String?, throwable: Throwable?) {
        Log.e(TAG, "[$source] $message", throwable)
    }
}

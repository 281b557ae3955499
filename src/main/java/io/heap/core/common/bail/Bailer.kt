package io.heap.core.common.bail

import io.heap.core.logs.HeapLogger

/**
 * Once anything has bailed, the SDK stays bailed for the life of the process.
 */
object Bailer {
    @Volatile
    private var bailed = false

    fun bail(throwable: Throwable) {
        bailed = true
        HeapLogger.error("Heap has bailed and will do nothing more.", "Bailer", throwable)
    }

    fun hasBailed() = bailed
}

package io.heap.core

import android.app.Application
import android.content.Context
import io.heap.core.api.HeapApiImpl
import io.heap.core.api.contract.HeapApi

/**
 * Holds the one [HeapApi]; it exists once a context has been given.
 */
object Heap {
    @Volatile
    private var heapApi: HeapApi? = null

    fun getHeapApi(): HeapApi? = heapApi

    @Synchronized
    fun getHeapApi(context: Context): HeapApi =
        heapApi ?: HeapApiImpl(context.applicationContext as Application).also { heapApi = it }
}

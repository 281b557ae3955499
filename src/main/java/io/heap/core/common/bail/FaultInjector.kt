package io.heap.core.common.bail

/**
 * Throws where a switched-on fault type is injected; nothing is switched on by default.
 */
object FaultInjector {
    enum class Type { HEAP_API_CALL_FAULT }

    val enabledFaults: MutableSet<Type> = mutableSetOf()

    fun injectFault(type: Type) {
        if (type in enabledFaults) {
            throw IllegalStateException("Injected fault $type")
        }
    }
}

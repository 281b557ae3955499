/*
 * Base class for one slice of store state: subclasses hold the state, copy it, and compute a next
 * state for each action. The store calls processAction for every dispatched action and reads the
 * subscribers list that subscribe fills.
 */
package com.solvidor.clientcore.redux

import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.logging.d
import com.solvidor.clientcore.core.logging.v

abstract class Reducer<State>(
    val logger: TopicLoggerAdapter?,
    val subscribers: MutableList<StoredSubscription> = mutableListOf()
) {
    init {
        logger?.v { "Reducer created" }
    }

    abstract var state: State

    abstract fun copyState(): State

    internal fun processAction(action: Action<*>): Boolean {
        logger?.v(action) {
            this::class.simpleName ?: "reducer"
        }
        if (action == unitAction) return false
        // reduce works on the value from copyState rather than on the live state field.
        val oldState = copyState()
        val newState = reduce(action, oldState)

        val stateChanged = newState?.let { nonNullState ->
            oldState === nonNullState || oldState == nonNullState
        } ?: false

        // A null result from reduce keeps the current state as it is.
        state = newState ?: state
        if (stateChanged) {
            logger?.d(action) {
                "NEW STATE $state - subscribers: ${subscribers.size}"
            }
        }
        return stateChanged
    }

    abstract fun reduce(action: Action<*>, state: State): State?
}

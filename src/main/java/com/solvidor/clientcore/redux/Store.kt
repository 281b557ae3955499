/*
 * Holds one reducer per reducer class and passes each dispatched action through the middleware to
 * every reducer, then runs the collected subscriber callbacks. setReducers must run before
 * subscribe or getState, because both look reducers up by class.
 */
package com.solvidor.clientcore.redux

import kotlin.reflect.KClass
import kotlin.reflect.full.cast

class Store {
    private var reducers: Map<KClass<*>, Reducer<*>> = mutableMapOf()

    /**
     * The default middleware hands each action to the core step unchanged.
     */
    private var middleware: (((Action<*>) -> Action<*>) -> (Action<*>) -> Action<*>) = { fn ->
        { fn(it) }
    }

    fun setMiddleware(fn: (Store) -> (((Action<*>) -> Action<*>) -> (Action<*>) -> Action<*>)) {
        middleware = fn(this)
    }

    internal fun setReducers(reducers: List<Reducer<*>>) {
        // Reducers are keyed by runtime class, so if two share a class, the later one in the list
        // wins.
        this.reducers = reducers.associateBy {
            it::class
        }
    }

    fun <A, B : Reducer<A>> subscribe(
        key: KClass<B>,
        listener: () -> StoredSubscription
    ): () -> Unit {
        // cast throws if no reducer is registered under key.
        val reducer = key.cast(reducers[key])
        val subscription = listener()
        reducer.subscribers.add(subscription)
        return {
            reducer.subscribers.remove(subscription)
        }
    }

    fun dispatch(action: Action<*>) {
        middleware { eachAction ->
            mutableListOf<StoredSubscription>().run {
                reducers.values.forEach { reducer ->
                    if (reducer.processAction(eachAction)) addAll(reducer.subscribers)
                }
                // Callbacks run only after every reducer has processed the action.
                forEach { sub -> sub.callback() }
                eachAction
            }
        }(action)
    }

    fun <A, B : Reducer<A>> getState(key: KClass<B>): A = key.cast(reducers[key]).state
}

package com.solvidor.clientcore.redux

private object NoAction : Actionable

/**
 * An action that reducers skip; a middleware that consumes an action hands this on instead.
 */
val unitAction: Action<Actionable> = Action(NoAction)

/**
 * Chains the middleware in argument order, so the first sees each action first; null entries
 * are left out.
 */
fun compose(
    vararg middleware: (((Action<*>) -> Action<*>) -> (Action<*>) -> Action<*>)?
): ((Action<*>) -> Action<*>) -> (Action<*>) -> Action<*> = { next ->
    middleware.filterNotNull().foldRight(next) { each, handler -> each(handler) }
}

/*
 * Wraps an action payload with its metadata, and builds ErrorReport actions from exceptions.
 */
package com.solvidor.clientcore.redux

import com.solvidor.clientcore.core.actions.ErrorReport

class Action<out T : Actionable> @JvmOverloads constructor(
    val body: T,
    val meta: ActionMeta = ActionMeta()
) {
    companion object {
        /**
         * The error action gets a copy of the source action's meta, so both carry the same
         * metadata values.
         */
        internal fun fromException(e: Exception, src: Action<*>): Action<ErrorReport> {
            return Action(
                body = ErrorReport(e, src),
                meta = src.meta.copy()
            )
        }
    }
}

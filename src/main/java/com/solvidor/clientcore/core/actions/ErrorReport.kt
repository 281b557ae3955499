package com.solvidor.clientcore.core.actions

import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable

/**
 * An exception thrown while src was handled.
 */
data class ErrorReport(val e: Exception, val src: Action<*>) : Actionable

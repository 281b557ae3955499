package com.solvidor.clientcore.core.logging

import com.solvidor.clientcore.redux.Action

class TopicLoggerAdapter(private val adapter: LoggerAdapter, val topic: Topic) {
    fun v(message: String) = adapter.log(LogLevel.Verbose, topic, message)

    fun d(message: String) = adapter.log(LogLevel.Debug, topic, message)

    fun e(message: String) = adapter.log(LogLevel.Error, topic, message)
}

private fun tagged(action: Action<*>?, message: String) =
    if (action == null) message else "[${action.body::class.simpleName} ${action.meta.id}] $message"

/** The message is built, and the action's name and id put before it, when the line is written. */
fun TopicLoggerAdapter.v(action: Action<*>? = null, message: () -> String) = v(tagged(action, message()))

fun TopicLoggerAdapter.d(action: Action<*>? = null, message: () -> String) = d(tagged(action, message()))

package com.solvidor.clientcore.core.middlewares

import com.solvidor.clientcore.core.actions.ErrorReport
import com.solvidor.clientcore.core.actions.Request
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.RequestFailed
import com.solvidor.clientcore.core.actions.SessionLost
import com.solvidor.clientcore.core.actions.SocketClosed
import com.solvidor.clientcore.core.actions.SocketFailed
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.logging.d
import com.solvidor.clientcore.core.reducers.SessionReducer
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store
import com.solvidor.clientcore.redux.unitAction
import org.json.JSONObject

internal typealias Middleware = ((Action<*>) -> Action<*>) -> (Action<*>) -> Action<*>

internal fun loggingMiddleware(store: Store, logger: TopicLoggerAdapter): Middleware = { next ->
    { action ->
        logger.d(action) { "dispatch" }
        next(action)
    }
}

/**
 * Turns what any later middleware or reducer throws into an [ErrorReport] of the action.
 */
internal fun exceptionHandlerMiddleware(store: Store, logger: TopicLoggerAdapter): Middleware = { next ->
    { action ->
        try {
            next(action)
        } catch (e: Exception) {
            logger.e("${action.body::class.simpleName} threw $e")
            // A report that throws again is only logged, so reports cannot loop.
            if (action.body !is ErrorReport) store.dispatch(Action.fromException(e, action))
            unitAction
        }
    }
}

/**
 * Keeps each request's callback until an outcome with its meta id arrives, and calls it once.
 */
internal class CallbackMiddleware(private val store: Store, private val logger: TopicLoggerAdapter) : Middleware {
    private val pending = mutableMapOf<String, Request<*>>()

    override fun invoke(next: (Action<*>) -> Action<*>): (Action<*>) -> Action<*> = { action ->
        when (val body = action.body) {
            is Request<*> -> if (body.callback != null) pending[action.meta.id] = body
            is RequestCompleted -> complete(action.meta.id, null, body.body, null)
            is RequestFailed -> complete(action.meta.id, body.error, null, null)
            // A request that threw before it got here is completed from the report.
            is ErrorReport -> complete(action.meta.id, body.e, null, body.src.body as? Request<*>)
        }
        next(action)
    }

    private fun complete(id: String, error: Exception?, body: JSONObject?, unregistered: Request<*>?) {
        val request = pending[id] ?: unregistered ?: return
        logger.d("Calling back ${request::class.simpleName} $id, error $error")
        // The request is let go only once its result is read, so a reply that cannot be read
        // becomes the request's error through the report it causes.
        request.respond(error, body) { pending.remove(id) }
    }
}

/**
 * Reports the socket's loss while a session is up as [SessionLost].
 */
internal class SessionMiddleware(private val store: Store, private val logger: TopicLoggerAdapter) : Middleware {
    override fun invoke(next: (Action<*>) -> Action<*>): (Action<*>) -> Action<*> = { action ->
        val result = next(action)
        val reason = when (val body = action.body) {
            is SocketClosed -> body.reason.ifEmpty { "closed (${body.code})" }
            is SocketFailed -> "${body.error.message}"
            else -> null
        }
        if (reason != null && store.getState(SessionReducer::class).id != null) {
            logger.e("Session lost: $reason")
            store.dispatch(Action(SessionLost(reason)))
        }
        result
    }
}

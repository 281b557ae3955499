/*
 * Turns HTTP request actions into network calls after the rest of the chain has handled them. Each
 * reply, or its failure, is fed back into the store as an outcome under the original action's
 * meta. That meta lets the callback middleware find the waiting request.
 */
package com.solvidor.clientcore.core.middlewares.http

import com.solvidor.clientcore.core.actions.HttpRequest
import com.solvidor.clientcore.core.actions.RequestCompleted
import com.solvidor.clientcore.core.actions.RequestFailed
import com.solvidor.clientcore.core.logging.TopicLoggerAdapter
import com.solvidor.clientcore.core.middlewares.Middleware
import com.solvidor.clientcore.core.middlewares.clientIdentification
import com.solvidor.clientcore.core.reducers.ConfigReducer
import com.solvidor.clientcore.core.reducers.SessionReducer
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store
import org.json.JSONObject

/**
 * Sends each [HttpRequest] to the configured server with the session's credentials, once the
 * rest of the chain has seen it, and dispatches its outcome under the request's meta.
 */
internal fun httpActionMiddleware(store: Store, http: HTTPClient, logger: TopicLoggerAdapter): Middleware = { next ->
    { action ->
        val result = next(action)
        (action.body as? HttpRequest)?.let { request ->
            val session = store.getState(SessionReducer::class)
            val headers = mutableMapOf("Content-Type" to "application/json", "X-Client" to clientIdentification)
            // Credentials are read from the session state at send time, so before a session exists
            // neither header is sent.
            session.token?.let { headers["Authorization"] = "Bearer $it" }
            session.id?.let { headers["X-Session-Id"] = it }
            val url = store.getState(ConfigReducer::class).apiUrl + request.path
            http.request(request.verb, url, headers, request.json?.toString() ?: "") { error, response ->
                val outcome = try {
                    when {
                        error != null || response == null -> RequestFailed(request, error ?: HTTPClientError("No response"))
                        // Any status outside 200..299, such as 404, fails with the status kept on
                        // the error; a blank success body completes with null JSON.
                        response.status !in 200..299 -> RequestFailed(request, HTTPClientError(
                            "${request.verb} ${request.path}: ${response.status} ${response.body}", response.status
                        ))
                        else -> RequestCompleted(request, response.body.takeIf { it.isNotBlank() }?.let(::JSONObject))
                    }
                } catch (e: Exception) {
                    // A success body that is not valid JSON lands here and fails the request,
                    // instead of throwing out of the client's callback.
                    RequestFailed(request, e)
                }
                logger.d("${request.verb} ${request.path} -> ${response?.status ?: error}")
                // Reusing the meta keeps the outcome's id equal to the request's.
                store.dispatch(Action(outcome, action.meta))
            }
        }
        // The chain's result is returned at once; the outcome arrives separately, through
        // dispatch, when the client calls back.
        result
    }
}

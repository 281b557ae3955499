/*
 * Builds the store behind the core client: one composed middleware chain plus the reducers for
 * calls, invites, session, config, remote events and media events. The chain covers logging,
 * exception handling, socket event parsing, connection and emit, HTTP actions, callbacks, session
 * handling and, optionally, media. Each piece gets its own topic derived from the one logger
 * adapter, so log lines can be told apart by source.
 */
package com.solvidor.clientcore.core

import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.clientcore.core.middlewares.CallbackMiddleware
import com.solvidor.clientcore.core.middlewares.exceptionHandlerMiddleware
import com.solvidor.clientcore.core.middlewares.loggingMiddleware
import com.solvidor.clientcore.core.middlewares.SessionMiddleware
import com.solvidor.clientcore.core.middlewares.http.httpActionMiddleware
import com.solvidor.clientcore.core.middlewares.http.HTTPClient
import com.solvidor.clientcore.core.middlewares.media.mediaActionMiddleware
import com.solvidor.clientcore.core.middlewares.media.MediaClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClient
import com.solvidor.clientcore.core.middlewares.ws.SocketConnectionMiddleware
import com.solvidor.clientcore.core.middlewares.ws.SocketEmitMiddleware
import com.solvidor.clientcore.core.middlewares.ws.socketEventParseMiddleware
import com.solvidor.clientcore.core.reducers.ConfigReducer
import com.solvidor.clientcore.core.reducers.RemoteEventReducer
import com.solvidor.clientcore.core.reducers.SessionReducer
import com.solvidor.clientcore.core.reducers.call.CallReducer
import com.solvidor.clientcore.core.reducers.call.InviteReducer
import com.solvidor.clientcore.core.reducers.call.MediaEventReducer
import com.solvidor.clientcore.redux.compose
import com.solvidor.clientcore.redux.Store

/**
 * media is null when the builder was given no media client.
 */
internal fun getStoreWithReducersAndMiddleware(
    socket: SocketClient,
    http: HTTPClient,
    media: MediaClient?,
    logger: LoggerAdapter
): Store {
    val store = Store()

    // The lambda parameter shadows the outer store, and that parameter is the one passed to every
    // middleware constructor.
    store.setMiddleware { store ->
        // Shared by the logging, exception handling and session middlewares
        val adapter = logger.withTopic(Topic.Store.Action)
        compose(
            loggingMiddleware(store, adapter),
            exceptionHandlerMiddleware(store, adapter),
            socketEventParseMiddleware(store, logger.withTopic(Topic.Ws.EventParser)),
            SocketConnectionMiddleware(store, socket, logger.withTopic(Topic.Ws.Connection)),
            httpActionMiddleware(store, http, logger.withTopic(Topic.Http.Middleware)),
            SocketEmitMiddleware(store, socket, logger.withTopic(Topic.Ws.EventEmit)),
            CallbackMiddleware(store, logger.withTopic(Topic.Store.Callback)),
            SessionMiddleware(store, adapter),
            media?.let { mediaActionMiddleware(store, it, logger.withTopic(Topic.Media.Middleware)) }
        )
    }

    // Every entry here is non-null, so listOfNotNull just builds the list in this order.
    store.setReducers(listOfNotNull(
        CallReducer(logger.withTopic(Topic.Reducer.Call)),
        InviteReducer(logger.withTopic(Topic.Reducer.Invite)),
        SessionReducer(logger.withTopic(Topic.Reducer.Session)),
        ConfigReducer(logger.withTopic(Topic.Reducer.Config)),
        RemoteEventReducer(logger.withTopic(Topic.Reducer.RemoteEvent)),
        MediaEventReducer(logger.withTopic(Topic.Reducer.MediaEvent))
    ))

    return store
}

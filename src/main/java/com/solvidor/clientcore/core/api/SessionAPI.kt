package com.solvidor.clientcore.core.api

import com.solvidor.clientcore.core.actions.CreateSession
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.clientcore.core.reducers.SessionReducer
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Store

interface SessionAPI {
    /** The session's id, once it is up. */
    val sessionId: String?

    /** Opens the socket with the token; the server makes a session and the callback gets its id. */
    fun createSession(token: String, callback: (Exception?, String?) -> Unit)
}

internal class SessionAPIImpl(private val store: Store, logger: LoggerAdapter) : SessionAPI {
    private val logger = logger.withTopic(Topic.Api)

    override val sessionId: String?
        get() = store.getState(SessionReducer::class).id

    override fun createSession(token: String, callback: (Exception?, String?) -> Unit) {
        logger.d("Creating a session")
        store.dispatch(Action(CreateSession(token, callback)))
    }
}

/*
 * Defines the internal client facade, which combines the session, event, push, conversation and
 * chat APIs with raw action dispatch, and a builder that assembles it. The builder wraps each
 * transport and each API in a logging decorator that uses the configured logger, so logger() must
 * be called before http(), socket() or build(). build() reuses a store passed through store() or
 * creates one from the wrapped clients. It then builds every API implementation over that single
 * shared store.
 */
package com.solvidor.clientcore.core

import com.solvidor.clientcore.core.api.ChatAPI
import com.solvidor.clientcore.core.api.ChatAPIImpl
import com.solvidor.clientcore.core.api.ConversationAPI
import com.solvidor.clientcore.core.api.ConversationAPIImpl
import com.solvidor.clientcore.core.api.EventAPI
import com.solvidor.clientcore.core.api.EventAPIImpl
import com.solvidor.clientcore.core.api.PushAPI
import com.solvidor.clientcore.core.api.PushAPIImpl
import com.solvidor.clientcore.core.api.SessionAPI
import com.solvidor.clientcore.core.api.SessionAPIImpl
import com.solvidor.clientcore.core.api.VoiceAPIImpl
import com.solvidor.clientcore.core.logging.ChatAPILogger
import com.solvidor.clientcore.core.logging.ConversationAPILogger
import com.solvidor.clientcore.core.logging.HTTPClientLogger
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.MediaClientLogger
import com.solvidor.clientcore.core.logging.PushAPILogger
import com.solvidor.clientcore.core.logging.SessionAPILogger
import com.solvidor.clientcore.core.logging.SocketClientLogger
import com.solvidor.clientcore.core.logging.VoiceAPILogger
import com.solvidor.clientcore.core.middlewares.http.HTTPClient
import com.solvidor.clientcore.core.middlewares.media.MediaClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClient
import com.solvidor.clientcore.redux.Action
import com.solvidor.clientcore.redux.Actionable
import com.solvidor.clientcore.redux.Store

internal interface CoreClient:
    SessionAPI,
    EventAPI,
    PushAPI,
    ConversationAPI,
    ChatAPI {
    fun dispatch(action: Action<*>)
    fun dispatch(actionable: Actionable)

    class Builder {

        // Set only through socket() and http(). Reading either before it is set throws
        // UninitializedPropertyAccessException, but build() reads them only when no store was
        // supplied.
        private lateinit var socket: SocketClient
        private lateinit var http: HTTPClient
        private var media: MediaClient? = null
        private lateinit var logger: LoggerAdapter
        private var store: Store? = null

        fun logger(adapter: LoggerAdapter) = apply {
            logger = adapter
        }

        fun http(client: HTTPClient) = apply {
            http = HTTPClientLogger(client, logger)
        }

        fun socket(client: SocketClient) = apply {
            socket = SocketClientLogger(client, logger)
        }

        private fun media(client: MediaClient) = apply {
            media = MediaClientLogger(client, logger)
        }

        // When a store is supplied here, build() skips store creation, so the socket, HTTP and
        // media clients given to this builder go unused.
        internal fun store(s: Store) = apply { store = s }

        // Registers the media client first so a newly created store gets the media middleware,
        // then casts the built client to CoreClientWithMedia.
        fun build(media: MediaClient): CoreClientWithMedia = media(media).build() as CoreClientWithMedia

        fun build(): CoreClient {
            val store = store ?: getStoreWithReducersAndMiddleware(socket, http, media, logger)

            val eventAPI = EventAPIImpl(store)
            val sessionAPI = SessionAPIImpl(store, logger)
            // Voice and chat share the event API instance that the client exposes. Push gets the
            // unwrapped session API, so SessionAPILogger does not log the session calls it makes.
            val voiceAPI = VoiceAPIImpl(store, eventAPI, logger)
            val pushAPI = PushAPIImpl(store, sessionAPI)
            val conversationAPI = ConversationAPIImpl(store)
            val chatAPI = ChatAPIImpl(store, eventAPI)
            return CoreClientImpl(
                store,
                eventAPI,
                SessionAPILogger(sessionAPI, logger),
                VoiceAPILogger(voiceAPI, logger),
                PushAPILogger(pushAPI, logger),
                ConversationAPILogger(conversationAPI, logger),
                ChatAPILogger(chatAPI, logger)
            )
        }
    }
}

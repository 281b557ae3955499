/*
 * Wraps each client and API interface in a logging decorator. A dynamic proxy over interface T
 * writes a debug line with the method name and its non-function arguments, each cut to 60
 * characters. It then forwards the call to the wrapped object and returns its result. T must be an
 * interface, or the proxy cannot be created. Each logger class gets its whole interface by Kotlin
 * delegation to such a proxy, so the clients log under their own topics and the five APIs share
 * Api.
 */
package com.solvidor.clientcore.core.logging

import com.solvidor.clientcore.core.api.ChatAPI
import com.solvidor.clientcore.core.api.ConversationAPI
import com.solvidor.clientcore.core.api.PushAPI
import com.solvidor.clientcore.core.api.SessionAPI
import com.solvidor.clientcore.core.api.VoiceAPI
import com.solvidor.clientcore.core.middlewares.http.HTTPClient
import com.solvidor.clientcore.core.middlewares.media.MediaClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClient
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy

/**
 * Logs each call to target's interface T, with its arguments other than callbacks, and makes it.
 */
private inline fun <reified T : Any> logged(target: T, logger: LoggerAdapter, topic: Topic): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        val shown = args.orEmpty().filter { it !is Function<*> }.joinToString { "$it".take(60) }
        // The line is written before the call, so a call that throws still leaves it.
        logger.log(LogLevel.Debug, topic, "${method.name}($shown)")
        try {
            method.invoke(target, *args.orEmpty())
        } catch (e: InvocationTargetException) {
            // The target's own exception is rethrown rather than the reflection wrapper, so
            // callers catch the same types the wrapped object throws.
            throw e.targetException
        }
    } as T

internal class HTTPClientLogger(client: HTTPClient, logger: LoggerAdapter) :
    HTTPClient by logged(client, logger, Topic.Http.Client)

internal class SocketClientLogger(client: SocketClient, logger: LoggerAdapter) :
    SocketClient by logged(client, logger, Topic.Ws.Client)

internal class MediaClientLogger(client: MediaClient, logger: LoggerAdapter) :
    MediaClient by logged(client, logger, Topic.Media.Client)

internal class SessionAPILogger(api: SessionAPI, logger: LoggerAdapter) : SessionAPI by logged(api, logger, Topic.Api)

internal class VoiceAPILogger(api: VoiceAPI, logger: LoggerAdapter) : VoiceAPI by logged(api, logger, Topic.Api)

internal class PushAPILogger(api: PushAPI, logger: LoggerAdapter) : PushAPI by logged(api, logger, Topic.Api)

internal class ConversationAPILogger(api: ConversationAPI, logger: LoggerAdapter) :
    ConversationAPI by logged(api, logger, Topic.Api)

internal class ChatAPILogger(api: ChatAPI, logger: LoggerAdapter) : ChatAPI by logged(api, logger, Topic.Api)

/*
 * Supplies the core's platform pieces: a logger on Android's Log, plus HTTP and WebSocket clients
 * that share one lazily created OkHttp client. Both network clients take an executor and hand
 * every result and socket event to it, so the core hears them on that executor rather than on
 * OkHttp's threads.
 */
package com.solvidor.voice.internal

import android.util.Log
import com.solvidor.clientcore.core.logging.LogLevel
import com.solvidor.clientcore.core.logging.LoggerAdapter
import com.solvidor.clientcore.core.logging.Topic
import com.solvidor.clientcore.core.middlewares.http.HTTPClient
import com.solvidor.clientcore.core.middlewares.http.HTTPClientError
import com.solvidor.clientcore.core.middlewares.http.HTTPClientResponse
import com.solvidor.clientcore.core.middlewares.ws.SocketClient
import com.solvidor.clientcore.core.middlewares.ws.SocketClientDelegate
import java.io.IOException
import java.util.concurrent.Executor
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

internal class AndroidLogger : LoggerAdapter {
    override fun log(level: LogLevel, topic: Topic, message: String) {
        // The tag joins the fixed prefix with the topic's string form.
        val tag = "Solvidor.$topic"
        when (level) {
            LogLevel.Verbose -> Log.v(tag, message)
            LogLevel.Debug -> Log.d(tag, message)
            LogLevel.Error -> Log.e(tag, message)
        }
    }
}

/**
 * Created on first use and shared by both clients, so they share its connection pool and threads.
 */
private val okHttp by lazy { OkHttpClient() }

/**
 * The SDK's HTTP client on OkHttp; results come back on the given executor.
 */
internal class HttpClientImpl(private val executor: Executor) : HTTPClient {
    override fun request(
        verb: HTTPClient.HTTPMethod,
        url: String,
        headers: Map<String, String>,
        body: String,
        callback: (error: HTTPClientError?, response: HTTPClientResponse?) -> Unit
    ) {
        // A body is sent, as JSON, only for non-GET verbs with non-empty text; otherwise the
        // request has no body.
        val requestBody = body.takeIf { verb != HTTPClient.HTTPMethod.GET && it.isNotEmpty() }
            ?.toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(url).headers(headers.toHeaders()).method(verb.name, requestBody).build()
        // enqueue runs the request on OkHttp's threads, and both outcomes are moved to the
        // executor.
        okHttp.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only transport failures land here, and the message may be null. An HTTP error
                // status still comes through onResponse.
                executor.execute { callback(HTTPClientError(e.message), null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed here, on OkHttp's thread, so the
                // callback gets plain text. A missing body becomes an empty string.
                val text = response.use { it.body?.string().orEmpty() }
                executor.execute { callback(null, HTTPClientResponse(response.code, text)) }
            }
        })
    }
}

/**
 * The SDK's socket on OkHttp's WebSocket; what it hears reaches the delegate on the executor.
 */
internal class SocketClientImpl(private val executor: Executor) : SocketClient {
    override var delegate: SocketClientDelegate? = null
    private var webSocket: WebSocket? = null

    override fun connect(url: String, headers: Map<String, String>) {
        // Any earlier socket is cancelled first, so at most one socket is held.
        webSocket?.cancel()
        val request = Request.Builder().url(url).headers(headers.toHeaders()).build()
        webSocket = okHttp.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                executor.execute { delegate?.onOpen() }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                executor.execute { delegate?.onMessage(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the peer's close with the same code, so the closing handshake completes
                // and onClosed follows.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                executor.execute { delegate?.onClose(code, reason) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // When the server answered, for example with 401, the message is "HTTP 401"
                // followed by the status message; otherwise it is the throwable's message. The
                // throwable is kept as the cause.
                val error = IOException(response?.let { "HTTP ${it.code} ${it.message}" } ?: t.message, t)
                executor.execute { delegate?.onFailure(error) }
            }
        })
    }

    /**
     * False when no socket is held, or when OkHttp refuses the message.
     */
    override fun emit(text: String) = webSocket?.send(text) ?: false

    override fun disconnect() {
        // Code 1000 is a normal closure. Clearing the field makes later emits return false.
        webSocket?.close(1000, "disconnect")
        webSocket = null
    }
}

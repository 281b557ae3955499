package com.solvidor.clientcore.core.middlewares.ws

/**
 * A socket to the server; what it hears goes to its delegate.
 */
interface SocketClient {
    var delegate: SocketClientDelegate?

    fun connect(url: String, headers: Map<String, String>)

    /** False when the text could not be queued, as when the socket is not open. */
    fun emit(text: String): Boolean

    fun disconnect()
}

interface SocketClientDelegate {
    fun onOpen()
    fun onMessage(text: String)
    fun onClose(code: Int, reason: String)
    fun onFailure(error: Exception)
}

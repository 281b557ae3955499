package com.solvidor.clientcore.core.middlewares.http

data class HTTPClientResponse(val status: Int, val body: String)

/** A request that got no response, or (with its status) one that did not succeed. */
class HTTPClientError(message: String?, val status: Int? = null) : Exception(message)

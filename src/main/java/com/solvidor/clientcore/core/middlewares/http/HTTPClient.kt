/*
 * Declares a callback-based HTTP contract: one request method takes a verb, URL, headers and body,
 * and reports back through a callback with a nullable error and a nullable response.
 */
package com.solvidor.clientcore.core.middlewares.http

interface HTTPClient {
    enum class HTTPMethod { GET, POST, DELETE, PUT, PATCH }

    fun request(
        verb: HTTPMethod,
        url: String,
        headers: Map<String, String>,
        body: String,
        callback: (error: HTTPClientError?, response: HTTPClientResponse?) -> Unit,
    )
}

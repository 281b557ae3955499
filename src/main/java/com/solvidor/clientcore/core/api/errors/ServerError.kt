package com.solvidor.clientcore.core.api.errors

/** The server refused a request on the socket. */
class ServerError(message: String) : Exception(message)

class NotConnectedError : Exception("The socket is not connected")

class CallNotFound(callId: String) : Exception("No invite for $callId")

/** The session's socket was lost. */
class SessionError(val reason: String) : Exception("Session lost: $reason")

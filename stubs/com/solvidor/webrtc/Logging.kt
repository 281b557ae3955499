/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had:
 * its logging hooks.
 */
package com.solvidor.webrtc

object Logging {
    enum class Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }
}

fun interface Loggable {
    fun onLogMessage(message: String, severity: Logging.Severity, tag: String)
}

/*
 * Marks a call as outbound or inbound; the lowercase names are what valueOf matches.
 */
package com.solvidor.clientcore.core.reducers.call

enum class CallDirection {
    outbound,
    inbound
}

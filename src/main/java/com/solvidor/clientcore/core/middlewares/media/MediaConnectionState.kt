/*
 * Lists the lifecycle states a media connection can report, including Unknown.
 */
package com.solvidor.clientcore.core.middlewares.media

enum class MediaConnectionState {
    Unknown,
    New,
    Connecting,
    Connected,
    Disconnected,
    Failed,
    Closed
}

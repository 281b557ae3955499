package com.solvidor.clientcore.core

/** The platform the SDK runs on, as the server is told. */
internal expect val platform: String

expect fun generateUUID(): String

/** Milliseconds since the epoch. */
expect fun generateTimeStamp(): Number

package com.solvidor.clientcore.core.reducers.call

/**
 * A leg's media statistics; the remote figures are what the far end reports of our stream.
 */
data class RTCStats(
    val packetsReceived: Long,
    val packetsLost: Int,
    val bytesReceived: Long,
    val jitter: Double,
    val packetsSent: Long,
    val bytesSent: Long,
    val packetsRemoteLost: Int,
    val roundTripTime: Double,
    val remoteJitter: Double
)

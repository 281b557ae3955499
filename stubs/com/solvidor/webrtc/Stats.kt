/*
 * Stand-in for the SDK's own native media engine (com.solvidor.webrtc), which cannot be had:
 * stats reports, whose members have the engine's types (Long, Int, BigInteger, Double).
 */
package com.solvidor.webrtc

class RTCStats(val id: String, val type: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

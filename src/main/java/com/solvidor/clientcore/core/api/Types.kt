package com.solvidor.clientcore.core.api

/** Where the server is; the setting solvidor.api.url points every region at another address. */
enum class ClientConfigRegion(private val defaultApiUrl: String) {
    US("https://api-us.solvidor.com"),
    EU("https://api-eu.solvidor.com"),
    AP("https://api-ap.solvidor.com");

    val apiUrl: String
        get() = System.getProperty("solvidor.api.url") ?: defaultApiUrl
}

/** Lower-case names are what the server sends and what "$status" gives. */
enum class LegStatus { ringing, answered, rejected, completed }

data class LegChannel(val number: String)

data class Leg(
    val id: String,
    val conversationId: String,
    val from: LegChannel,
    val to: LegChannel,
    val status: LegStatus
)

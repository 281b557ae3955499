/*
 * Defines the media client's failures, all under MediaClientError, so one catch covers every one
 * of them. Each message is built from a leg or media id and, where given, a reason. A null reason
 * appears in the message as the text "null"; for example, CreateOfferError(null) reads "Could not
 * create an offer: null".
 */
package com.solvidor.clientcore.core.api.errors

/**
 * A media client's failure; each reaches its caller's closure.
 */
open class MediaClientError(message: String?) : Exception(message)

class CreateAnswerError(reason: String?) : MediaClientError("Could not create an answer: $reason")

class CreateMediaError : MediaClientError("Could not create a peer connection")

class CreateOfferError(reason: String?) : MediaClientError("Could not create an offer: $reason")

/**
 * id is the media id that was looked up and not found.
 */
class MediaNotFound(id: String) : MediaClientError("No media for $id")

/**
 * Used for the repeated case: disabling noise suppression when it is already off.
 */
class NoiseSuppressionAlreadyDisabled : MediaClientError("Noise suppression is already disabled")

/**
 * The counterpart of the repeated case: enabling noise suppression when it is already on.
 */
class NoiseSuppressionAlreadyEnabled : MediaClientError("Noise suppression is already enabled")

class PeerConnectionNotFound(id: String) : MediaClientError("No peer connection for $id")

class ProcessAnswerError(id: String, reason: String?) :
    MediaClientError("Could not process the answer for $id: $reason")

class ProcessOfferError(id: String, reason: String?) :
    MediaClientError("Could not process the offer for $id: $reason")

/**
 * The lookup succeeded for the leg, but it has no audio track to act on.
 */
class TrackNotFound(id: String) : MediaClientError("No audio track for $id")

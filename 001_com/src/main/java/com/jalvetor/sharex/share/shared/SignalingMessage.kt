package com.jalvetor.sharex.share.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Messages exchanged with a host or the relay, one WebSocket text frame each. The subtype is
 * written under the "type" key, so no subtype may have a property named type.
 */
@Serializable
sealed class SignalingMessage {
    @Serializable
    @SerialName("hello")
    data class Hello(
        val clientId: String,
        val clientName: String,
        val platform: String? = null,
        val resume: Boolean = false,
    ) : SignalingMessage()

    @Serializable
    @SerialName("join_host")
    data class JoinHost(
        val hostId: String,
        val clientId: String,
        val clientName: String,
        val clientPlatform: String? = null,
        val resume: Boolean = false,
    ) : SignalingMessage()

    @Serializable
    @SerialName("join_host_by_pin")
    data class JoinHostByPin(
        val pin: String,
        val clientId: String,
        val clientName: String,
        val clientPlatform: String? = null,
        val resume: Boolean = false,
    ) : SignalingMessage()

    @Serializable
    @SerialName("relay")
    data class Relay(val from: String, val to: String, val payload: SignalingMessage) : SignalingMessage()

    @Serializable
    @SerialName("error")
    data class Error(val message: String) : SignalingMessage()

    @Serializable
    @SerialName("connection_approved")
    data object ConnectionApproved : SignalingMessage()

    @Serializable
    @SerialName("connection_rejected")
    data class ConnectionRejected(val message: String = "") : SignalingMessage()

    @Serializable
    @SerialName("client_disconnected")
    data object ClientDisconnected : SignalingMessage()

    @Serializable
    @SerialName("start_share")
    data object StartShare : SignalingMessage()

    @Serializable
    @SerialName("stop_share")
    data object StopShare : SignalingMessage()

    @Serializable
    @SerialName("offer")
    data class Offer(val sdp: SessionDescriptionData) : SignalingMessage()

    @Serializable
    @SerialName("answer")
    data class Answer(val sdp: SessionDescriptionData) : SignalingMessage()

    @Serializable
    @SerialName("ice")
    data class Ice(val candidate: IceCandidateData) : SignalingMessage()

    @Serializable
    @SerialName("request_reverse_share")
    data object RequestReverseShare : SignalingMessage()

    @Serializable
    @SerialName("reverse_share_approved")
    data object ReverseShareApproved : SignalingMessage()

    @Serializable
    @SerialName("cancel_reverse_share")
    data object CancelReverseShare : SignalingMessage()

    @Serializable
    @SerialName("request_remote_control")
    data object RequestRemoteControl : SignalingMessage()

    @Serializable
    @SerialName("remote_control_approved")
    data object RemoteControlApproved : SignalingMessage()

    @Serializable
    @SerialName("remote_control_denied")
    data class RemoteControlDenied(val message: String = "") : SignalingMessage()

    @Serializable
    @SerialName("stop_remote_control")
    data object StopRemoteControl : SignalingMessage()

    @Serializable
    @SerialName("host_capture_interrupted")
    data object HostCaptureInterrupted : SignalingMessage()

    /** profile is a [VideoQualityProfile] wire name: "reduced", "standard" or "high". */
    @Serializable
    @SerialName("video_quality_request")
    data class VideoQualityRequest(val profile: String) : SignalingMessage()

    @Serializable
    @SerialName("client_capabilities")
    data class ClientCapabilities(
        val capabilities: List<String>,
        val displayWidthPx: Int? = null,
        val displayHeightPx: Int? = null,
    ) : SignalingMessage()

    /** rotation is the mirrored capture's rotation in degrees. */
    @Serializable
    @SerialName("display_rotation")
    data class DisplayRotation(val rotation: Int) : SignalingMessage()

    @Serializable
    @SerialName("diagnostic_log")
    data class DiagnosticLog(val message: String) : SignalingMessage()

    @Serializable
    @SerialName("byom_offer")
    data class BYOMOffer(val sdp: SessionDescriptionData) : SignalingMessage()

    @Serializable
    @SerialName("byom_answer")
    data class BYOMAnswer(val answer: SessionDescriptionData) : SignalingMessage()

    @Serializable
    @SerialName("byom_ice")
    data class BYOMIce(val candidate: IceCandidateData) : SignalingMessage()

    @Serializable
    @SerialName("byom_denied")
    data class BYOMDenied(val reason: String = "") : SignalingMessage()

    @Serializable
    @SerialName("stop_byom")
    data object StopBYOM : SignalingMessage()

    @Serializable
    @SerialName("file_upload_start")
    data class FileUploadStart(
        val uploadId: String,
        val fileName: String,
        val fileSize: Long,
        val totalChunks: Int,
    ) : SignalingMessage()

    /** data is the chunk's bytes in base64. */
    @Serializable
    @SerialName("file_upload_chunk")
    data class FileUploadChunk(val uploadId: String, val index: Int, val data: String) : SignalingMessage()

    @Serializable
    @SerialName("file_upload_end")
    data class FileUploadEnd(val uploadId: String) : SignalingMessage()
}

/** The one Json used for signaling and data-channel messages. */
val shareXJson: Json = Json {
    classDiscriminator = "type"
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

fun encodeSignalingMessage(message: SignalingMessage): String =
    shareXJson.encodeToString(SignalingMessage.serializer(), message)

fun decodeSignalingMessage(text: String): SignalingMessage =
    shareXJson.decodeFromString(SignalingMessage.serializer(), text)

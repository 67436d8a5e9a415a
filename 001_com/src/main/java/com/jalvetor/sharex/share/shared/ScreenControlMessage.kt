/*
 * Models remote display control as a sealed set of serializable messages, each tagged on the wire
 * by its SerialName.
 */
package com.jalvetor.sharex.share.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Protocol messages for remote control of displays.
 */
@Serializable
sealed class ScreenControlMessage {
    /**
     * An omitted platform field decodes as an empty string.
     */
    @Serializable
    @SerialName("screen_control_offer")
    data class Offer(val platform: String = "") : ScreenControlMessage()

    /**
     * Carries no fields, so only its type name is sent.
     */
    @Serializable
    @SerialName("screen_control_request")
    data object Request : ScreenControlMessage()

    @Serializable
    @SerialName("screen_control_granted")
    data object Granted : ScreenControlMessage()

    @Serializable
    @SerialName("screen_control_denied")
    data class Denied(val reason: String = "") : ScreenControlMessage()

    /**
     * Wraps one RemoteInputEvent, which must itself be serializable.
     */
    @Serializable
    @SerialName("screen_control_input")
    data class Input(val event: RemoteInputEvent) : ScreenControlMessage()

    @Serializable
    @SerialName("screen_control_stop")
    data class Stop(val reason: String = "") : ScreenControlMessage()
}

package com.jalvetor.sharex.share.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input sent to the controlled screen over the "remote-input" data channel as JSON. Coordinates
 * are fractions of the shown screen, from 0 to 1.
 */
@Serializable
sealed class RemoteInputEvent {
    @Serializable
    @SerialName("pointer_down")
    data class PointerDown(val pointerId: Int, val x: Float, val y: Float) : RemoteInputEvent()

    @Serializable
    @SerialName("pointer_move")
    data class PointerMove(val pointerId: Int, val x: Float, val y: Float) : RemoteInputEvent()

    @Serializable
    @SerialName("pointer_up")
    data class PointerUp(val pointerId: Int, val x: Float, val y: Float) : RemoteInputEvent()

    /**
     * Tap carries no pointerId, unlike the down, move and up sequence.
     */
    @Serializable
    @SerialName("tap")
    data class Tap(val x: Float, val y: Float) : RemoteInputEvent()

    @Serializable
    @SerialName("scroll")
    data class Scroll(val x: Float, val y: Float, val deltaX: Float, val deltaY: Float) : RemoteInputEvent()

    @Serializable
    @SerialName("key")
    data class KeyEvent(val keyCode: Int) : RemoteInputEvent()

    @Serializable
    @SerialName("text")
    data class TextInput(val text: String) : RemoteInputEvent()

    @Serializable
    @SerialName("global_action")
    data class GlobalAction(val action: RemoteGlobalAction) : RemoteInputEvent()
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

/** Passes the candidate of a direct BYOM ICE message to the controller */
internal class DirectBYOMIceHandler(
    private val controller: DefaultClientController,
    private val message: SignalingMessage,
) {

    internal suspend fun run() {
        // Throws ClassCastException unless the message is a BYOMIce, so callers must route
        // messages by type.
        val msg = message as SignalingMessage.BYOMIce
        controller.handleBYOMIce(msg.candidate)
    }
}

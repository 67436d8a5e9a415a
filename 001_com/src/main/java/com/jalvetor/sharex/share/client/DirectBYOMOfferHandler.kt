package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

/** Passes the SDP of a direct BYOM offer to the controller */
internal class DirectBYOMOfferHandler(
    private val controller: DefaultClientController,
    private val message: SignalingMessage,
) {

    internal suspend fun run() {
        // Throws ClassCastException unless the message is a BYOMOffer, so callers must route
        // messages by type.
        val msg = message as SignalingMessage.BYOMOffer
        controller.handleBYOMOffer(msg.sdp)
    }
}

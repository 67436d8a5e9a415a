package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.WebRtcPeerConnection

/** Forwards local ICE candidates to the peer over signaling */
internal class ReverseShareIceForwarder(
    private val pc: WebRtcPeerConnection,
    private val controller: DefaultClientController,
) {

    /**
     * Suspends while iceCandidates emits; cancel the calling coroutine to stop forwarding.
     */
    internal suspend fun run() {
        pc.iceCandidates.collect(ReverseShareIceCollector(controller))
    }
}

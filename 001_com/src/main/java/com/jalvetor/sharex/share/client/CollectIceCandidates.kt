/*
 * Sends each ICE candidate the peer connection emits through the controller until the flow
 * completes.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.WebRtcPeerConnection

suspend fun collectIceCandidates(
    pc: WebRtcPeerConnection,
    controller: DefaultClientController,
) {
    pc.iceCandidates.collect(
        IceCandidateCollector(controller),
    )
}

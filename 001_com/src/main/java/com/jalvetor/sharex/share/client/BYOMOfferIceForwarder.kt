/*
 * Feeds each local ICE candidate from the peer connection into a BYOMIceForwarder built with the
 * caller's scope.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import kotlinx.coroutines.CoroutineScope

/** Streams local ICE candidates for the BYOM offer */
internal class BYOMOfferIceForwarder(
    private val pc: WebRtcPeerConnection,
    private val controller: DefaultClientController,
) {

    /**
     * Suspends until the candidate flow completes or the caller is cancelled.
     */
    internal suspend fun run(scope: CoroutineScope) {
        pc.iceCandidates.collect(BYOMIceForwarder(scope, controller))
    }
}

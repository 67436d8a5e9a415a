/*
 * Routes each remote video track from the peer connection to a BYOMRemoteVideoTrackCollector,
 * which marks BYOM Active and stores the track.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.WebRtcPeerConnection

/** Collects remote camera tracks during BYOM */
internal class BYOMRemoteVideoTrackForwarder(
    private val pc: WebRtcPeerConnection,
    private val controller: DefaultClientController,
) {

    internal suspend fun run() {
        pc.remoteVideoTracks.collect(BYOMRemoteVideoTrackCollector(controller))
    }
}

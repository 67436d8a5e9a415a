/*
 * Applies host video tracks to the controller only while its share mode is ReverseFromHost, and
 * drops each emission in any other mode. On a track it ends the outgoing share path and publishes
 * the track with a Receiving connection state and an idle capture state.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ReverseTrackCollector(private val owner: DefaultClientController) : FlowCollector<VideoTrack?> {
    override suspend fun emit(videoTrack: VideoTrack?) {
        if (owner.currentShareMode == DefaultClientController.ShareMode.ReverseFromHost) {
            println("CLIENT_CONTROLLER: Received host video track for reverse mirroring")
            // These steps run before the state update, so observers see Receiving only after
            // capture has been stopped and the stored permission cleared.
            owner.clearShareNegotiationTimeout()
            ScreenShareBackgroundExecution.end()
            owner.webRtcEngine.stopScreenCapture()
            owner.grantedPermission = null
            owner.clearReverseFallbackState()
            // A null track is still stored here, with the state set to Receiving.
            owner._state.update {
                it.copy(
                    connectionState = ClientConnectionState.Receiving,
                    hostVideoTrack = videoTrack,
                    screenCaptureState = ScreenCaptureState.Idle,
                )
            }
        }
    }
}

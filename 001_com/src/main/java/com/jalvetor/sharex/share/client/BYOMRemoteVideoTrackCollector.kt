package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.BYOMClientState
import com.jalvetor.sharex.share.shared.ClientUiState
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class BYOMRemoteVideoTrackCollector(
    private val controller: DefaultClientController,
) : FlowCollector<VideoTrack> {

    override suspend fun emit(track: VideoTrack) {
        controller.byomDiag("IFP camera track received — BYOM active")
        // Each track replaces any earlier byomCameraTrack and sets Active again, even when the
        // state is already Active.
        controller._state.update {
            it.copy(byomState = BYOMClientState.Active, byomCameraTrack = track)
        }
    }
}

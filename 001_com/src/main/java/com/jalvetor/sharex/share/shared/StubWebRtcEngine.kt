package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

private const val STUB_UNAVAILABLE = "WebRTC is not available on this platform"

/**
 * Fallback engine for when the native WebRTC library can't load: the app still starts, but every
 * media call fails or does nothing.
 */
class StubWebRtcEngine : WebRtcEngine {
    override suspend fun createPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection =
        StubPeerConnection()

    override suspend fun createByomPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection =
        StubPeerConnection()

    override suspend fun startScreenCapture(): VideoTrack? = throw ScreenCaptureNotSupported(STUB_UNAVAILABLE)

    override fun stopScreenCapture(stopAppInitiatedIosBroadcast: Boolean) {}

    override fun setScreenCapturePermission(permission: ScreenCapturePermissionData) {}

    override suspend fun startAudioCapture(options: AudioCaptureOptions): AudioTrack? = null

    override fun stopAudioCapture() {}

    override suspend fun startByomSpeakerCapture(): AudioTrack? = null

    override fun stopByomSpeakerCapture() {}

    override val supportsReducedQualityProfile: Boolean get() = false

    override val localDisplaySizePx: Pair<Int, Int>? get() = null

    override suspend fun setScreenCaptureQuality(profile: VideoQualityProfile) {}

    override fun setInteractiveCapture(enabled: Boolean) {}

    override fun setAudioDiagnosticLogCallback(callback: ((String) -> Unit)?) {}

    override fun setByomDiagnosticLogCallback(callback: ((String) -> Unit)?) {}

    override fun release() {}
}

/** Peer connection of [StubWebRtcEngine]: negotiation fails, everything else does nothing. */
private class StubPeerConnection : WebRtcPeerConnection {
    override val iceCandidates: Flow<IceCandidateData> = emptyFlow()
    override val remoteVideoTracks: Flow<VideoTrack> = emptyFlow()
    override val connectionLost: Flow<String> = emptyFlow()
    override val encoderStats: StateFlow<EncoderStats> = MutableStateFlow(EncoderStats.empty)

    override suspend fun createOffer(): SessionDescriptionData = throw IllegalStateException(STUB_UNAVAILABLE)
    override suspend fun createAnswer(): SessionDescriptionData = throw IllegalStateException(STUB_UNAVAILABLE)
    override suspend fun setLocalDescription(description: SessionDescriptionData) = throw IllegalStateException(STUB_UNAVAILABLE)
    override suspend fun setRemoteDescription(description: SessionDescriptionData) = throw IllegalStateException(STUB_UNAVAILABLE)
    override suspend fun addIceCandidate(candidate: IceCandidateData) {}
    override fun addLocalVideoTrack(track: VideoTrack) {}
    override fun addLocalAudioTrack(track: AudioTrack) {}
    override fun attachByomSpeakerTrack(track: AudioTrack, mid: String): Boolean = false
    override suspend fun setEncoderConfiguration(config: EncoderConfiguration) {}
    override fun setRemoteAudioEnabled(enabled: Boolean) {}
    override fun createDataChannel(label: String): WebRtcDataChannel = NoOpDataChannel(label)
    override fun routeRemoteAudioToBYOM() {}
    override fun routeRemoteVideoToBYOM() {}
    override fun close() {}
}

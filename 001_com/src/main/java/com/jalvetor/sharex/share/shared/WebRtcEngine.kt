package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Exposed only as a read-only StateFlow, so it always stays false.
 */
internal val NeverOpen: StateFlow<Boolean> = MutableStateFlow(false)

/** The display's orientation while casting, as the host needs it to mirror the picture. */
data class CaptureDisplayRotation(val isLandscape: Boolean, val mirrorRotation: Int)

/** Media engine: screen and audio capture and the peer connections that carry them. */
interface WebRtcEngine {
    suspend fun createPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection

    suspend fun createByomPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection

    suspend fun startScreenCapture(): VideoTrack?

    /** The flag only matters where a system broadcast outlives the capture; desktop ignores it. */
    fun stopScreenCapture(stopAppInitiatedIosBroadcast: Boolean = true)

    fun setScreenCapturePermission(permission: ScreenCapturePermissionData)

    suspend fun startAudioCapture(options: AudioCaptureOptions): AudioTrack?

    fun stopAudioCapture()

    suspend fun startByomSpeakerCapture(): AudioTrack?

    fun stopByomSpeakerCapture()

    val supportsReducedQualityProfile: Boolean

    /** Physical pixel size of the captured display, or null when unknown. */
    val localDisplaySizePx: Pair<Int, Int>?

    suspend fun setScreenCaptureQuality(profile: VideoQualityProfile)

    fun setInteractiveCapture(enabled: Boolean)

    fun setAudioDiagnosticLogCallback(callback: ((String) -> Unit)?)

    fun setByomDiagnosticLogCallback(callback: ((String) -> Unit)?)

    /** Emits when the capture is ended from outside the app; desktop captures never are. */
    val screenCaptureEndedExternally: Flow<Unit>
        get() = emptyFlow()

    /** Emits when the captured display turns; desktop displays don't. */
    val captureDisplayRotation: Flow<CaptureDisplayRotation>
        get() = emptyFlow()

    fun release()
}

/** One peer connection made by a [WebRtcEngine]. */
interface WebRtcPeerConnection {
    val iceCandidates: Flow<IceCandidateData>
    val remoteVideoTracks: Flow<VideoTrack>

    /** Emits a reason when the connection is lost. */
    val connectionLost: Flow<String>
    val encoderStats: StateFlow<EncoderStats>

    suspend fun createOffer(): SessionDescriptionData
    suspend fun createAnswer(): SessionDescriptionData
    suspend fun setLocalDescription(description: SessionDescriptionData)
    suspend fun setRemoteDescription(description: SessionDescriptionData)
    suspend fun addIceCandidate(candidate: IceCandidateData)
    fun addLocalVideoTrack(track: VideoTrack)
    fun addLocalAudioTrack(track: AudioTrack)

    /** Sends [track] on the transceiver [mid]; false when there is none. */
    fun attachByomSpeakerTrack(track: AudioTrack, mid: String): Boolean
    suspend fun setEncoderConfiguration(config: EncoderConfiguration)
    fun setRemoteAudioEnabled(enabled: Boolean)
    fun createDataChannel(label: String): WebRtcDataChannel
    fun routeRemoteAudioToBYOM()
    fun routeRemoteVideoToBYOM()
    fun close()
}

/*
 * Holds one immutable snapshot of the client's UI state: discovered hosts, connection, the host's
 * video track, reverse mirroring, file transfer, remote control and BYOM state. Every field has a
 * default, so ClientUiState() is the idle, unconnected starting state.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * As a data class, updates use copy() to replace only the changed fields, and equality compares
 * every field.
 */
data class ClientUiState(
    val discoveredHosts: List<DiscoveredHost> = emptyList(),
    val isDiscoveryRefreshing: Boolean = false,
    val manualHostUrl: String = "",
    val connectionState: ClientConnectionState = ClientConnectionState.Idle,

    val screenCaptureState: ScreenCaptureState = ScreenCaptureState.Idle,
    val hostVideoTrack: VideoTrack? = null,
    val reverseMirroringRequested: Boolean = false,
    val connectedRoomName: String = "",
    val blockedToastMessage: String? = null,
    val fileTransferState: FileTransferState = FileTransferState.Idle,
    val connectedHostAddress: String? = null,

    val connectedHostPort: Int? = null,
    val isRemoteConnection: Boolean = false,
    val remoteControlActive: Boolean = false,
    val remoteControlRequested: Boolean = false,
    val hostScreenControl: HostScreenControlState = HostScreenControlState.None,
    val byomState: BYOMClientState = BYOMClientState.Idle,
    val byomCameraTrack: VideoTrack? = null,
)

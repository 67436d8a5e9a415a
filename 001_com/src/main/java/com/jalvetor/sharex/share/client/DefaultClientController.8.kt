package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.platformName
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultClientController(
    internal val scope: CoroutineScope,
    internal val webRtcEngine: WebRtcEngine
) : ClientController {

    internal enum class ShareMode {
        UploadToHost,
        ReverseFromHost
    }

    internal val _state = MutableStateFlow(ClientUiState())
    internal var signalingClient: SignalingClient? = null
    internal var remoteSignalingClient: RemoteSignalingClient? = null
    internal var isUsingRemote: Boolean = false
    private var signalingJob: Job? = null
    private var incomingJob: Job? = null
    private var startShareJob: Job? = null
    internal var remoteJoinTimeoutJob: Job? = null
    internal var directJoinTimeoutJob: Job? = null
    private var blockedToastClearJob: Job? = null
    internal var grantedPermission: ScreenCapturePermissionData? = null
    internal var currentShareMode: ShareMode? = null
    private var reverseApprovalPending: Boolean = false
    internal var manualDisconnectRequested: Boolean = false
    internal var awaitingTransportSessionResume: Boolean = false
    private var resumeScreenControlOnce: Boolean = false

    private fun stopShare() {
        stopExternalCaptureEndWatch()
        clearSignalingTransportRecovery()
        awaitingTransportSessionResume = false
        clearNegotiationTimeouts()
        ScreenShareBackgroundExecution.end()
        startShareJob?.cancel()
        startShareJob = null
        webRtcEngine.stopScreenCapture()
        grantedPermission = null
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        cleanupPeerConnection()
        // Only the share is torn down; the signaling clients stay up, so the state returns to
        // Connected.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Idle,
                videoTrack = null,
                reverseMirroringRequested = false
            )
        }
    }

    internal fun stopShareForConnectionLoss(targetConnectionState: ClientConnectionState) {
        // The one-shot screen-control resume flag is dropped, so it never carries over into a
        // session rebuilt after the loss.
        resumeScreenControlOnce = false
        stopExternalCaptureEndWatch()
        clearSignalingTransportRecovery()
        awaitingTransportSessionResume = false
        clearNegotiationTimeouts()
        ScreenShareBackgroundExecution.end()
        startShareJob?.cancel()
        startShareJob = null
        // iOS: keep a running ReplayKit broadcast alive across a signaling-only loss instead of
        // forcing an app-initiated broadcast stop.
        val preserveIosBroadcast = shouldPreserveIosBroadcastForSignalingRecovery()
        // When the broadcast is preserved, grantedPermission is kept as well, so a later forward
        // resume can reuse it; otherwise it is cleared with the capture.
        webRtcEngine.stopScreenCapture(stopAppInitiatedIosBroadcast = !preserveIosBroadcast)
        if (preserveIosBroadcast) {
            println("CLIENT_CONTROLLER: Preserving iOS ReplayKit broadcast after signaling loss to avoid forcing an app-initiated broadcast stop.")
        } else {
            grantedPermission = null
        }
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        cleanupPeerConnection()
        // Unlike stopShare, the caller picks the resulting connection state, because a lost
        // connection may not be Connected.
        _state.update {
            it.copy(
                connectionState = targetConnectionState,
                screenCaptureState = ScreenCaptureState.Idle,
                videoTrack = null,
                reverseMirroringRequested = false
            )
        }
    }

    internal fun handleConnectionApproved() {
        awaitingTransportSessionResume = false
        manualDisconnectRequested = false
        announceCapabilities()
        clearSignalingTransportRecovery()

        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        blockedToastClearJob?.cancel()
        blockedToastClearJob = null

        val currentState = _state.value
        // Signaling loss means the active forward/reverse session cannot continue. When the host approves again on a
        // recovered session, rebuild the interrupted share instead of returning the phone to plain Connected state.
        val resumeReverseAfterApproval = reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            currentState.connectionState == ClientConnectionState.Receiving ||
            currentState.reverseMirroringRequested
        // Reverse takes precedence, so a session showing both reverse and forward markers is only
        // ever resumed as reverse.
        val resumeForwardAfterApproval = !resumeReverseAfterApproval && (
            currentShareMode == ShareMode.UploadToHost ||
                currentState.connectionState == ClientConnectionState.Sharing ||
                currentState.screenCaptureState == ScreenCaptureState.Capturing
            )

        if (resumeForwardAfterApproval || resumeReverseAfterApproval) {
            println(
                "CLIENT_CONTROLLER: Connection re-approved; resuming interrupted session " +
                    "(forward=$resumeForwardAfterApproval reverse=$resumeReverseAfterApproval)"
            )
            ScreenShareBackgroundExecution.end()
            // Preserve an active iOS ReplayKit broadcast while only the WebRTC/signaling side is torn down, so the
            // forward re-share below reuses it without forcing an app-initiated broadcast stop.
            val preserveIosBroadcast = resumeForwardAfterApproval && shouldPreserveIosBroadcastForSignalingRecovery()
            // Android: keep the capture running across the forward resume as well.
            val preserveAndroidMpFgs = resumeForwardAfterApproval && platformName == "Android"
            // The capture stop is told to stop an app-initiated iOS broadcast only when neither
            // the iOS broadcast nor the Android capture is being kept for the forward re-share.
            webRtcEngine.stopScreenCapture(stopAppInitiatedIosBroadcast = !preserveIosBroadcast && !preserveAndroidMpFgs)
            if (preserveIosBroadcast) {
                println("CLIENT_CONTROLLER: Preserving iOS ReplayKit broadcast while rebuilding forward share after signaling recovery.")
            }
            // Runs only when a share is being resumed; a first approval leaves any existing peer
            // connection alone.
            cleanupPeerConnection()
        }

        // The reset happens before either resume path runs, so the re-share starts from
        // Connected/Idle with no stale track or error.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Idle,
                videoTrack = null,
                reverseMirroringRequested = false,
                errorMessage = null
            )
        }

        if (resumeReverseAfterApproval) {
            // The mode is cleared while the re-request is outstanding; reverseApprovalPending
            // alone marks the pending reverse session.
            currentShareMode = null
            reverseApprovalPending = true
            scope.launch {
                // A failed send or timeout setup goes through handleReverseFailure with notifyHost
                // = false, so the host is not messaged about it.
                runCatching {
                    sendMessage(SignalingMessage.RequestReverseShare)
                    startReverseRequestTimeout()
                    println("CLIENT_CONTROLLER: Re-requested reverse share after reconnect")
                }.onFailure { throwable ->
                    val message = "CLIENT_CONTROLLER: Failed to re-request reverse share: ${throwable.message}"
                    println(message)
                    handleReverseFailure(
                        throwable.message ?: "Reverse casting could not start in time. Please try again.",
                        notifyHost = false
                    )
                }
            }
        } else if (resumeForwardAfterApproval) {
            currentShareMode = null
            startShare()
        }
    }

    internal fun handleConnectionRejected(message: String) {
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        // A blank host message falls back to a default text, which also feeds the toast and the
        // rejected state.
        val rejectedMessage = message.ifBlank { "Host denied the screen share connection request." }
        val blockedToastMessage = connectionRejectedToastMessage(rejectedMessage)
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        ScreenShareBackgroundExecution.end()
        startShareJob?.cancel()
        startShareJob = null
        // Jobs are cancelled synchronously, before the launched block suspends in disconnect, so
        // no incoming message can be handled mid-teardown.
        signalingJob?.cancel()
        signalingJob = null
        incomingJob?.cancel()
        incomingJob = null
        scope.launch {
            // Each disconnect is wrapped separately, so a failure in one still lets the other
            // client and the rest of the cleanup run.
            runCatching { signalingClient?.disconnect() }
            runCatching { remoteSignalingClient?.disconnect() }
            signalingClient = null
            remoteSignalingClient = null
            isUsingRemote = false
            grantedPermission = null
            currentShareMode = null
            clearReverseFallbackState()
            clearForwardShareStopContext()
            webRtcEngine.stopScreenCapture()
            cleanupPeerConnection()
            _state.update {
                it.copy(
                    connectionState = connectionRejectedState(rejectedMessage),
                    screenCaptureState = ScreenCaptureState.Idle,
                    videoTrack = null,
                    reverseMirroringRequested = false,
                    errorMessage = null,
                    awaitingHostApproval = false
                )
            }
            // The toast is shown only when connectionRejectedToastMessage yields a message;
            // otherwise only the state changes.
            blockedToastMessage?.let(::showBlockedCastingToast)
            resumeDiscovery()
        }
    }

    companion object
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcDataChannel
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DefaultClientController(
    private val scope: CoroutineScope,
    private val webRtcEngine: WebRtcEngine,
    private val iceServers: List<IceServerConfig>
) : ClientController {

    private val _state = MutableStateFlow(ClientUiState())
    private var peerConnection: WebRtcPeerConnection? = null
    private var localIceJob: Job? = null
    private var startShareJob: Job? = null
    private val startShareMutex = Mutex()
    private var grantedPermission: ScreenCapturePermissionData? = null
    private var currentShareMode: ShareMode? = null
    private var shouldRestoreForwardShareOnReverseBlock = false
    private var permissionBeforeReverseAttempt: ScreenCapturePermissionData? = null
    private var permissionBeforeForwardShareStop: ScreenCapturePermissionData? = null
    private var reverseApprovalPending = false
    private var remoteControlDataChannel: WebRtcDataChannel? = null

    private enum class ShareMode {
        UploadToHost,
        ReverseFromHost
    }

    internal fun handleReverseShareApproved() {
        // Approvals with no pending request are ignored.
        if (!reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Ignoring reverse approval because no request is pending")
            return
        }
        if (startShareJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Reverse approval received while another transition is in progress")
            // Polls every 50 ms until the running start job finishes, then retries only if the
            // request is still pending.
            scope.launch {
                // Wait for the current start_share operation to actually finish before retrying.
                while (startShareJob?.isActive == true) {
                    delay(50)
                }
                if (reverseApprovalPending) {
                    handleReverseShareApproved()
                }
            }
            return
        }

        // UNDISPATCHED runs the body in the caller's frame up to its first suspension, so the lock
        // attempt happens before launch returns.
        startShareJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // tryLock drops a competing transition instead of queueing it behind this one.
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: reverse approval lock busy")
                return@launch
            }
            try {
                // Cleared first so that duplicate approvals and the polling retry stop once this
                // handoff owns the transition.
                reverseApprovalPending = false
                clearReverseRequestTimeout()
                resetHostCaptureInterruptedRetry()
                val current = _state.value
                val forwardSharingActive = current.connectionState == ClientConnectionState.Sharing ||
                    current.screenCaptureState == ScreenCaptureState.Capturing
                val stoppedForwardWhileReverseWasPending =
                    current.connectionState == ClientConnectionState.Connected &&
                        current.screenCaptureState == ScreenCaptureState.Idle &&
                        hasRecentForwardShareStopContext()
                // True when forward sharing is live or was just stopped. A blocked reverse share
                // then brings forward sharing back.
                shouldRestoreForwardShareOnReverseBlock =
                    forwardSharingActive || stoppedForwardWhileReverseWasPending
                // If forward sharing was stopped while the request waited, the permission saved at
                // that stop is preferred, so a blocked reverse attempt can restore forward sharing
                // with it.
                permissionBeforeReverseAttempt = if (stoppedForwardWhileReverseWasPending) {
                    permissionBeforeForwardShareStop ?: grantedPermission
                } else {
                    grantedPermission
                }
                clearForwardShareStopContext()
                println("CLIENT_CONTROLLER: Host approved reverse share, switching mode")

                // Stop our forward capture first so the screen capture is free for the reverse handoff.
                if (forwardSharingActive) {
                    println("CLIENT_CONTROLLER: Stopping active forward capture before reverse handoff")
                    ScreenShareBackgroundExecution.end()
                    webRtcEngine.stopScreenCapture()
                }

                // Tear down forward-specific screen capture plumbing, then suppress discovery
                cleanupPeerConnection()
                suppressDiscovery()

                // The client shows Connected and Idle while it waits for the host's reverse media.
                _state.update {
                    it.copy(
                        connectionState = ClientConnectionState.Connected,
                        screenCaptureState = ScreenCaptureState.Idle,
                        pendingReverseRequest = null,
                        reverseShareReady = true
                    )
                }

                // Fresh PeerConnection for reverse media
                val pc = webRtcEngine.createPeerConnection(iceServers)
                peerConnection = pc
                currentShareMode = ShareMode.ReverseFromHost
                observeRemoteTrack(pc)
                observeConnectionLost(pc)
                // REMOTE CONTROL: Pre-create the remote-input DataChannel BEFORE the offer so
                // WebRTC negotiates SCTP in the SDP.
                remoteControlDataChannel = pc.createDataChannel("remote-input")
                println("CLIENT_CONTROLLER: Pre-created remote-input data channel for SCTP negotiation")

                // Cancels any earlier collector so that candidates from a previous peer connection
                // are not sent against this one.
                localIceJob?.cancel()
                localIceJob = scope.launch {
                    pc.localIceCandidates.collect { candidate ->
                        sendMessage(SignalingMessage.IceCandidate(candidate))
                    }
                }

                val offer = pc.createOffer()
                // Only the sent SDP carries the 12,000 kbps override.
                val reverseOffer = modifySdpForHighQuality(offer, maxKbpsOverride = 12_000)
                pc.setLocalDescription(offer)
                sendMessage(SignalingMessage.Offer(reverseOffer))
                startShareNegotiationTimeout(ShareMode.ReverseFromHost)
            } catch (error: Exception) {
                println("CLIENT_CONTROLLER: Failed to switch to reverse mirroring: ${error.message}")
                error.printStackTrace()
                handleReverseFailure(error.message ?: "Failed to start reverse mirroring.", true)
            } finally {
                // The lock check sits outside the try, so this unlock only runs after a successful
                // tryLock and never releases a lock held by another start.
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }

}

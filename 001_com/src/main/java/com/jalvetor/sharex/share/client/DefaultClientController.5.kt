package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DefaultClientController : ClientController {

    /**
     * MainScope runs on the main dispatcher, so the mutable fields here are changed from launched
     * coroutines on that thread.
     */
    private val scope: CoroutineScope = MainScope()
    
    private val webRtcEngine: WebRtcEngine = WebRtcEngine()
    
    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state.asStateFlow()
    
    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    
    private var peerConnection: WebRtcPeerConnection? = null

    private var startShareJob: Job? = null
    private val startShareMutex = Mutex()

    private var grantedPermission: ScreenCapturePermissionData? = null
    
    private var currentShareMode: ShareMode? = null

    private var reverseApprovalPending = false

    override fun startReverseMirroring() {
        println("CLIENT_CONTROLLER: startReverseMirroring() called")
        if (reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Reverse approval already pending")
            return
        }
        if (startShareJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Another share transition is already in progress")
            return
        }
        
        startShareJob = scope.launch {
            // The isActive check above can pass twice before the first job starts. tryLock then
            // makes the later job return at once instead of waiting in line, and this return sits
            // outside the try, so the finally never unlocks a mutex this job never held.
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: startReverseMirroring lock busy")
                return@launch
            }

            try {
                val currentState = _state.value
                val hasRemoteClient = signalingClient != null || remoteSignalingClient != null
                // A reverse share may be requested while connected, while forward-sharing, or
                // while already receiving. Any other connection state ends in the error branch.
                val canRequestReverseShare = currentState.connectionState == ClientConnectionState.Connected ||
                    currentState.connectionState == ClientConnectionState.Sharing ||
                    currentState.connectionState == ClientConnectionState.Receiving

                if (hasRemoteClient && canRequestReverseShare) {
                    // This is set before the request is sent, so a second tap while waiting for
                    // the host returns early. The catch block resets it if sending or starting the
                    // timeout throws.
                    reverseApprovalPending = true
                    // Ask the host for permission before starting the reverse share.
                    sendMessage(SignalingMessage.RequestReverseShare)
                    startReverseRequestTimeout()
                    println("CLIENT_CONTROLLER: Reverse-share permission requested from host")
                } else {
                    clearReverseFallbackState()
                    _state.update { it.copy(
                        screenCaptureState = ScreenCaptureState.Error("Not connected to host. Please wait for connection.")
                    )}
                }
            } catch (e: Exception) {
                println("CLIENT_CONTROLLER: Failed to start reverse mirroring: ${e.message}")
                e.printStackTrace()
                reverseApprovalPending = false
                clearReverseFallbackState()
                clearForwardShareStopContext()
                _state.update { it.copy(
                    screenCaptureState = ScreenCaptureState.Error(e.message ?: "Failed to start reverse mirroring"),
                    remoteVideoTrack = null,
                    reverseMirroringRequested = false
                )}
            } finally {
                // This is reached only after tryLock succeeded, so unlock is always paired with
                // this job's own lock.
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }
    
    override fun stopMirroring() {
        println("CLIENT_CONTROLLER: stopMirroring() called")

        resetHostCaptureInterruptedRetry()

        val currentState = _state.value
        // The stop context keeps the granted permission only when a forward share was live, so a
        // later step can tell a user stop apart from other endings.
        val forwardShareWasActive = currentState.connectionState == ClientConnectionState.Sharing ||
                currentState.screenCaptureState is ScreenCaptureState.Capturing
        if (forwardShareWasActive) {
            markForwardShareStopContext(grantedPermission)
        } else {
            clearForwardShareStopContext()
        }
        clearReverseFallbackState()
        
        // Handle different states appropriately
        when (currentState.screenCaptureState) {
            // Permission states - just cancel, don't send StopShare
            is ScreenCaptureState.PermissionRequired,
            is ScreenCaptureState.AwaitingConfirmation -> {
                cancelBroadcast()
            }

            else -> {
                // Check if any share is active
                val isConnectedOrSharing = currentState.connectionState == ClientConnectionState.Sharing ||
                    currentState.connectionState == ClientConnectionState.Receiving ||
                    currentState.screenCaptureState is ScreenCaptureState.Capturing ||
                    currentState.reverseMirroringRequested ||
                    peerConnection != null

                if (isConnectedOrSharing) {
                    // Send StopShare to host so it knows we stopped
                    scope.launch {
                        try {
                            sendMessage(SignalingMessage.StopShare)
                        } catch (e: Throwable) {
                            println("CLIENT_CONTROLLER: Failed to send StopShare: ${e.message}")
                        }
                    }
                    stopShare()
                }
            }
        }
    }
    
    override fun onScreenCapturePermissionGranted(permission: ScreenCapturePermissionData) {
        println("CLIENT_CONTROLLER: Screen capture permission granted, storing and showing confirmation dialog")
        println("CLIENT_CONTROLLER: Current state before update - connectionState=${_state.value.connectionState}, screenCaptureState=${_state.value.screenCaptureState}")
        
        // Store permission for later use after confirmation
        grantedPermission = permission
        // Store permission in WebRtcEngine
        webRtcEngine.setScreenCapturePermission(permission)
        
        // Show confirmation dialog
        _state.update {
            it.copy(
                screenCaptureState = ScreenCaptureState.AwaitingConfirmation(permission)
            )
        }
        
        println("CLIENT_CONTROLLER: State updated to AwaitingConfirmation")
        println("CLIENT_CONTROLLER: New state - connectionState=${_state.value.connectionState}, screenCaptureState=${_state.value.screenCaptureState}")
    }
    
    override fun onScreenCapturePermissionDenied(message: String) {
        // A blank message and the default denial text both become one client-facing message. Any
        // other text is passed on unchanged to the toast and to the host.
        val normalizedMessage = if (message.isBlank() || message == "Screen capture permission was denied or cancelled.") {
            "Client cancelled screen capture permission. Screen casting was not started."
        } else {
            message
        }
        println("CLIENT_CONTROLLER: Screen capture permission denied: $normalizedMessage")
        clearNegotiationTimeouts()
        ScreenShareBackgroundExecution.end()
        grantedPermission = null
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        cleanupPeerConnection()
        _state.update {
            it.copy(
                screenCaptureState = ScreenCaptureState.Idle,
                remoteVideoTrack = null,
                reverseMirroringRequested = false,
            )
        }
        showStatusToast(normalizedMessage)
        // The host is told of the failure after local state is already reset to Idle.
        scope.launch {
            notifyHostForwardFailure(normalizedMessage)
        }
    }

    companion object
}

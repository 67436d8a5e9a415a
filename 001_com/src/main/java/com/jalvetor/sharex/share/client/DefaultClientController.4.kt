package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.platformName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Client-side controller that connects to a host either directly over WebSocket or through a
 * remote relay, and drives the screen-share permission flow through the UI state.
 */
class DefaultClientController(private val scope: CoroutineScope, private val webRtcEngine: WebRtcEngine,
        private val alwaysRequestPermissionOnStart: Boolean, private val persistentClientId: String) : ClientController {

    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state

    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    private var isUsingRemote: Boolean = false

    private var signalingJob: Job? = null
    private var incomingJob: Job? = null
    private var localIceJob: Job? = null
    private var startShareJob: Job? = null
    private var remoteJoinTimeoutJob: Job? = null
    private var directJoinTimeoutJob: Job? = null
    private var blockedToastClearJob: Job? = null
    private var grantedPermission: ScreenCapturePermissionData? = null
    private var currentShareMode: ShareMode? = null
    /** Distinguishes a deliberate [disconnect] from an automatic reconnect attempt. */
    private var manualDisconnectRequested: Boolean = false
    /** Set while a transport-only reconnect is awaiting its session resume. */
    private var awaitingTransportSessionResume: Boolean = false
    private var resumeScreenControlOnce: Boolean = false

    private fun connectToDiscoveredHost(
        host: DiscoveredHost,
        resume: Boolean = false,
    ) {
        println("CLIENT_CONTROLLER: connectToDiscoveredHost - isRemote=${host.isRemote}, hostId=${host.hostId}")
        _state.update { it.copy(connectedRoomName = host.name) }

        // The null check does not smart-cast the property, hence the non-null assertion below.
        if (host.isRemote && host.remoteServerUrl != null) {
            // Connect via remote relay server
            connectToRemoteHost(
                serverUrl = host.remoteServerUrl!!,
                hostId = host.hostId,
                hostName = host.name,
                resume = resume,
            )
        } else {
            // Connect directly via WebSocket
            connectToHost(host.wsUrl, preferredRoomName = host.name, resume = resume)
        }
    }

    private fun connectToRemoteHost(
        serverUrl: String,
        hostId: String? = null,
        hostName: String? = null,
        hostPin: String? = null,
        resume: Boolean = false,
    ) {
        println("CLIENT_CONTROLLER: connectToRemoteHost - serverUrl=$serverUrl, hostId=$hostId, byPin=${!hostPin.isNullOrBlank()}")
        // A new connection attempt clears the flag, so later drops on this connection count as
        // reconnectable again.
        manualDisconnectRequested = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        suppressDiscovery()
        startShareJob?.cancel()
        startShareJob = null
        localIceJob?.cancel()
        localIceJob = null
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        // Clear any existing connections
        signalingJob?.cancel()
        incomingJob?.cancel()
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null

        // Set before the collectors are launched, so any state they read already reflects the
        // remote path.
        isUsingRemote = true

        // UI state update
        println("CLIENT_CONTROLLER: Setting state to Connecting")
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                errorMessage = null,
                isStarting = false,
                connectedRoomName = hostName ?: it.connectedRoomName,
                toastMessage = null,
                isReconnecting = true,
            )
        }

        // Disconnect any existing connections
        signalingClient?.let { oldClient ->
            println("CLIENT_CONTROLLER: Disconnecting existing local client")
            // The old client is captured here so its disconnect can finish in the background while
            // the field is replaced right away.
            scope.launch {
                oldClient.disconnect()
            }
        }
        // Cleared at once so the local client can no longer be used once the remote path is
        // chosen. The remote field is simply overwritten below.
        signalingClient = null

        remoteSignalingClient?.let { oldRemoteClient ->
            println("CLIENT_CONTROLLER: Disconnecting existing remote client")
            scope.launch {
                oldRemoteClient.disconnect()
            }
        }

        // Create connection to remote server
        val clientId = persistentClientId
        val clientName = resolveClientName()
        println("CLIENT_CONTROLLER: Creating remote SignalingClient - clientId=$clientId, clientName=$clientName")

        val remoteClient =
            RemoteSignalingClient(
                scope = scope,
                remoteServerUrl = serverUrl,
                hostId = hostId,
                pin = hostPin,
                clientId = clientId,
                clientName = clientName,
            )
        remoteSignalingClient = remoteClient

        // Collect incoming messages from remote client, started undispatched before the state collector
        incomingJob = launchRemoteIncomingCollector(remoteClient, hostName, CoroutineStart.UNDISPATCHED)

        // The incoming collector has already run up to its first suspension, so it is subscribed
        // before this state collector starts reacting to the connection.
        signalingJob =
            launchRemoteStateCollector(remoteClient, hostPin, resume)
    }

    private fun launchDirectIncomingCollector(
        directClient: SignalingClient,
        start: CoroutineStart = CoroutineStart.DEFAULT,
    ): Job =
        scope.launch(start = start) {
            collectDirectIncoming(directClient)
        }

    /**
     * Watches direct signaling connection lifecycle.
     */
    private fun launchDirectStateCollector(
        directClient: SignalingClient,
        normalizedUrl: String,
        resume: Boolean,
    ): Job =
        scope.launch {
            collectDirectState(directClient, normalizedUrl, resume)
        }

    private fun launchRemoteIncomingCollector(
        remoteClient: RemoteSignalingClient,
        hostName: String?,
        start: CoroutineStart = CoroutineStart.DEFAULT,
    ): Job =
        scope.launch(start = start) {
            collectRemoteIncoming(remoteClient, hostName)
        }

    private fun launchRemoteStateCollector(
        remoteClient: RemoteSignalingClient,
        hostPin: String?,
        resume: Boolean,
    ): Job =
        scope.launch {
            collectRemoteState(remoteClient, hostPin, resume)
        }

    override fun disconnect() {
        endSession(null)
    }

    private fun endSession(toastMessage: String? = null) {
        // Set synchronously, before any client is closed, so collectors that see the drop treat it
        // as deliberate and do not reconnect.
        manualDisconnectRequested = true
        resumeScreenControlOnce = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        // Stop any background capture.
        ScreenShareBackgroundExecution.end()
        webRtcEngine.stopScreenCapture()
        grantedPermission = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        blockedToastClearJob?.cancel()
        blockedToastClearJob = null
        // This cleanup coroutine is not held in any job field, so the cancels of signalingJob and
        // incomingJob below do not stop it.
        scope.launch {
            remoteJoinTimeoutJob?.cancel()
            remoteJoinTimeoutJob = null
            directJoinTimeoutJob?.cancel()
            directJoinTimeoutJob = null

            // disconnect signaling clients
            signalingClient?.disconnect()
            signalingClient = null

            remoteSignalingClient?.disconnect()
            remoteSignalingClient = null
            isUsingRemote = false

            currentShareMode = null
            clearReverseFallbackState()
            clearForwardShareStopContext()

            // close peer connection
            cleanupPeerConnection()

            // clean up BYOM session
            cleanupBYOMSession()

            // reset UI state
            _state.update {
                it.copy(
                    isRemoteSession = false,
                    connectionState = ClientConnectionState.Idle,
                    screenCaptureState = ScreenCaptureState.Idle,
                    errorMessage = null,
                    isStarting = false,
                    connectedRoomName = "",
                    toastMessage = null,
                    isReconnecting = false,
                )
            }

            // Discovery was suppressed when the connection began and comes back only after the
            // whole teardown.
            resumeDiscovery()
            // Shown only after the reset above, because that reset clears toastMessage and would
            // otherwise wipe the toast.
            toastMessage?.let(::showBlockedCastingToast)
        }

        // These run synchronously, ahead of the launched cleanup. The cleanup cancels the timeout
        // jobs again in case one was started in between.
        startShareJob?.cancel()
        startShareJob = null
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        signalingJob?.cancel()
        incomingJob?.cancel()
    }

    override fun updateManualUrl(url: String) {
        _state.update { it.copy(manualUrl = url) }
    }

    override fun startMirroring() {
        println("CLIENT_CONTROLLER: startMirroring() called")
        clearReverseFallbackState()
        clearForwardShareStopContext()
        val currentState = _state.value
        // Only start if we're not already in a permission flow
        if (currentState.screenCaptureState !is ScreenCaptureState.PermissionRequired &&
            currentState.screenCaptureState !is ScreenCaptureState.AwaitingConfirmation
        ) {
            _state.update { it.copy(errorMessage = null, isStarting = false) }

            // On Web platforms, skip the permission step
            if (platformName.startsWith("Web")) {
                _state.update { it.copy(screenCaptureState = ScreenCaptureState.Idle) }
                startShare()
            } else {
                // If always-request mode is enabled, clear cached grant and request permission again.
                if (alwaysRequestPermissionOnStart) {
                    println("CLIENT_CONTROLLER: Always-request mode enabled, requesting permission flow")
                    // Drops the cached grant so every start asks for a fresh one, even if a grant
                    // was held.
                    grantedPermission = null
                    _state.update { it.copy(screenCaptureState = ScreenCaptureState.PermissionRequired) }
                    return
                }

                // If permission was already granted, ask for confirmation first;
                // otherwise request permission
                if (grantedPermission != null) {
                    println("CLIENT_CONTROLLER: Permission already granted, showing confirmation dialog directly")
                    _state.update {
                        it.copy(
                            screenCaptureState =
                                ScreenCaptureState.AwaitingConfirmation(
                                    grantedPermission!!,
                                ),
                        )
                    }
                } else {
                    println("CLIENT_CONTROLLER: No permission yet, requesting permission first")
                    _state.update { it.copy(screenCaptureState = ScreenCaptureState.PermissionRequired) }
                }
            }
        } else {
            println("CLIENT_CONTROLLER: Permission flow already in progress, ignoring duplicate startMirroring")
        }
    }
}

package com.jalvetor.sharex.share.client

import androidx.compose.runtime.internal.StabilityInferred
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveryService
import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import com.jalvetor.sharex.share.shared.platformName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@StabilityInferred(parameters = 0)
class DefaultClientController(
    private val discoveryService: DiscoveryService,
    private val webRtcEngine: WebRtcEngine,
    private val createSignalingClient: (
        serverUrl: String,
        startCapture: Boolean,
        onConnectionLost: (connectedTransport: SignalingClient) -> Unit,
    ) -> SignalingClient,
) : ClientController {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state

    private var signalingClient: SignalingClient? = null
    private var isUsingRemote = false
    private var peerConnection: WebRtcPeerConnection? = null
    private val pendingRemoteIce = mutableListOf<IceCandidateData>()
    private var remoteDescriptionSet = false

    private var discoveryJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var localIceJob: Job? = null
    private var remoteTrackJob: Job? = null
    private var connectionLostJob: Job? = null
    private var captureEndedExternallyJob: Job? = null

    /** Set while connected to a host so background discovery does not run. */
    private var discoverySuppressedForConnection: Boolean = false

    private var currentShareMode: ShareMode? = null
    private var reverseApprovalPending: Boolean = false
    private var manualDisconnectRequested: Boolean = false

    private var hostScreenControl: HostScreenControlSession? = null
    private var displayRotationJob: Job? = null

    private enum class ShareMode {
        UploadToHost,
        ReverseFromHost,
    }

    companion object

    /**
     * Ends the session when the current LAN signaling transport drops mid-session, without
     * reconnecting. Returns false only when there is no active session to end.
     */
    private fun endSessionForLostLanHost(failedSignaling: SignalingClient): Boolean {
        // Identity check: a drop reported by any transport other than the current one, or while a
        // remote transport is in use, is stale and is treated as handled.
        if (signalingClient !== failedSignaling || isUsingRemote) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop from stale transport")
            return true
        }
        if (manualDisconnectRequested) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop because disconnect was requested")
            return true
        }
        // False tells the caller there was no session to end; every other path returns true.
        if (!hasRecoverableActiveSession()) return false

        println("CLIENT_CONTROLLER: Lost the panel mid-session — ending it without reconnecting")
        // Order matters: recovery is cleared and the share stopped before the field is nulled, so
        // any later drop from this transport fails the identity check above.
        clearSignalingTransportRecovery()
        stopShareForConnectionLoss(ClientConnectionState.Idle)
        signalingClient = null
        scope.launch {
            // The goodbye and disconnect still run to completion if this coroutine is cancelled
            // partway.
            withContext(NonCancellable) {
                // Each call is wrapped separately so a failed send does not skip the disconnect.
                runCatching { failedSignaling.sendClientDisconnecting(reason = "connection_lost") }
                runCatching { failedSignaling.disconnect() }
            }
        }
        showBlockedCastingToast("Lost connection to the panel. Please connect again.")
        // Scan again right away so the user can reconnect.
        resumeDiscovery()
        return true
    }

    /** Exponential backoff: 750 ms, doubling per attempt, capped at 4 s. */
    private fun signalingTransportRetryDelayMs(attempt: Int): Long {
        // Attempts of 0 or below act like attempt 1. Examples: 1 gives 750, 2 gives 1500, 3 gives
        // 3000, and 4 gives 6000, which is capped to 4000.
        val shift = (attempt - 1).coerceAtLeast(0)
        val exponential = 750L * (1L shl shift)
        return exponential.coerceAtMost(4_000L)
    }

    private fun hasRecoverableActiveSession(): Boolean {
        val current = _state.value
        return peerConnection != null ||
            currentShareMode != null ||
            reverseApprovalPending ||
            current.connectionState == ClientConnectionState.Connected ||
            current.connectionState == ClientConnectionState.Sharing ||
            current.connectionState == ClientConnectionState.Receiving ||
            current.screenCaptureState == ScreenCaptureState.Capturing ||
            current.reverseMirroringRequested
    }

    private fun shouldPreserveIosBroadcastForSignalingRecovery(): Boolean {
        // Only iOS platforms keep the broadcast; everywhere else this is always false.
        if (!platformName.startsWith("iOS")) return false
        val current = _state.value
        return currentShareMode == ShareMode.UploadToHost ||
            current.connectionState == ClientConnectionState.Sharing ||
            current.screenCaptureState == ScreenCaptureState.Capturing
    }

    /** Stops discovery while connected; [resumeDiscovery] brings it back. */
    private fun suppressDiscovery() {
        // Idempotent: a second call while already suppressed does nothing.
        if (discoverySuppressedForConnection) return
        discoverySuppressedForConnection = true
        discoveryRefreshJob?.cancel()
        discoveryRefreshJob = null
        _state.update {
            it.copy(isSearching = false)
        }
        discoveryJob?.cancel()
        discoveryJob = null
        scope.launch {
            discoveryService.stopDiscovery()
        }
    }

    /**
     * Re-enables discovery after [suppressDiscovery], unless a share, reverse mirroring or
     * screen capture is still active.
     */
    private fun resumeDiscovery() {
        val current = _state.value
        val active =
            current.connectionState == ClientConnectionState.Sharing ||
                current.connectionState == ClientConnectionState.Receiving ||
                current.reverseMirroringRequested ||
                current.screenCaptureState == ScreenCaptureState.Capturing
        // While anything is still active, the suppressed flag stays set, so a later call can still
        // resume discovery.
        if (active) return
        if (!discoverySuppressedForConnection) return

        discoverySuppressedForConnection = false
        startDiscoveryLoopIfNeeded()
    }

    private fun startDiscoveryLoopIfNeeded() {
        if (discoverySuppressedForConnection) return
        // At most one discovery loop runs at a time.
        if (discoveryJob != null) return

        discoveryJob = scope.launch {
            discoveryService.startDiscovery()
            discoveryService.hosts.collect { hosts ->
                val hadHosts = _state.value.availableHosts.isNotEmpty()
                _state.update { it.copy(availableHosts = hosts, isSearching = hosts.isEmpty()) }
                if (hosts.isNotEmpty() && (!hadHosts || discoveryRefreshJob == null)) {
                    startDiscoveryRefresh()
                } else if (hosts.isEmpty()) {
                    // An empty list stops the refresh until hosts show up again.
                    discoveryRefreshJob?.cancel()
                    discoveryRefreshJob = null
                }
            }
        }
    }

    /** Moves to Connecting unless the host has already approved the session. */
    private fun moveToConnectingUnlessSessionApproved() {
        _state.update { current ->
            val hasHostApproval =
                current.connectionState == ClientConnectionState.Connected ||
                    current.connectionState == ClientConnectionState.Sharing ||
                    current.connectionState == ClientConnectionState.Receiving
            // Never downgrades Connected, Sharing or Receiving back to Connecting.
            if (hasHostApproval) current else current.copy(connectionState = ClientConnectionState.Connecting)
        }
    }

    /**
     * Collectors are cancelled before the peer connection is closed, and the ICE queue and
     * remote-description flag are reset, so the next connection starts with neither.
     */
    private fun cleanupPeerConnection() {
        cleanupRemoteControlChannel()
        hostScreenControl?.close()
        hostScreenControl = null
        localIceJob?.cancel()
        localIceJob = null
        remoteTrackJob?.cancel()
        remoteTrackJob = null
        connectionLostJob?.cancel()
        connectionLostJob = null
        // A failure here must not stop the rest of the cleanup.
        runCatching { webRtcEngine.stopAudioCapture() }
        peerConnection?.close()
        peerConnection = null
        pendingRemoteIce.clear()
        remoteDescriptionSet = false
    }

    /** Watches for the screen capture being ended from outside the app (platform system UI). */
    private fun startExternalCaptureEndWatch() {
        // Cancels any earlier watcher so only one collector reacts to a capture end.
        captureEndedExternallyJob?.cancel()
        captureEndedExternallyJob = scope.launch {
            webRtcEngine.screenCaptureEndedExternally.collect {
                onScreenCaptureEndedExternally()
            }
        }
    }

    private fun stopExternalCaptureEndWatch() {
        captureEndedExternallyJob?.cancel()
        captureEndedExternallyJob = null
    }

    /** Forward rotation to the host only during active screen casting. */
    private fun startDisplayRotationForwarding() {
        displayRotationJob?.cancel()
        displayRotationJob = scope.launch {
            webRtcEngine.captureDisplayRotation.collect { rotation ->
                if (!rotation.isLandscape || signalingClient?.isConnected() != true) return@collect
                if (_state.value.screenCaptureState != ScreenCaptureState.Capturing) return@collect
                // Sent in a child coroutine so a slow send does not hold up collection; send
                // failures are ignored.
                launch {
                    runCatching { signalingClient?.sendDisplayRotation(rotation.mirrorRotation) }
                }
            }
        }
    }
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveryService
import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.ReceiveDiagnostics
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenInputInjector
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.WebRtcDataChannel
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import com.jalvetor.sharex.share.shared.createScreenInputInjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Client-side controller that holds the UI state, the discovery and signalling jobs and the peer
 * connection. The many Job fields let stop() cancel each background task on its own.
 */
class DefaultClientController(
    private val scope: CoroutineScope,
    private val discoveryService: DiscoveryService,
    private val webRtcEngine: WebRtcEngine,
    private val iceServers: List<IceServerConfig>,
    private val alwaysRequestPermissionOnStart: Boolean = false,
) : ClientController {

    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state

    /**
     * Resolved once at construction, so the id stays the same for the lifetime of this controller.
     */
    private val persistentClientId: String = resolvePersistentClientId()

    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    private var isUsingRemote: Boolean = false
    private var peerConnection: WebRtcPeerConnection? = null
    /**
     * Buffers remote ICE candidates until a remote description is set, because WebRTC rejects
     * candidates that arrive before one.
     */
    private val pendingRemoteIce = mutableListOf<IceCandidateData>()
    private var remoteDescriptionSet = false

    private var signalingJob: Job? = null
    private var discoveryJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var incomingJob: Job? = null
    private var localIceJob: Job? = null
    private var remoteTrackJob: Job? = null
    private var connectionLostJob: Job? = null
    private var startShareJob: Job? = null
    private var displayRotationJob: Job? = null
    private var captureEndedExternallyJob: Job? = null
    private var remoteJoinTimeoutJob: Job? = null
    private var directJoinTimeoutJob: Job? = null
    private var blockedToastClearJob: Job? = null
    private var reverseRequestTimeoutJob: Job? = null
    private var shareNegotiationTimeoutJob: Job? = null
    private var signalingTransportRecoveryJob: Job? = null
    private var signalingTransportRecoveryAttempts: Int = 0
    private var lastDiscoveryRefreshAtMs: Long = 0L

    private val startShareMutex = Mutex()
    private var discoverySuppressedForConnection = false

    private var grantedPermission: ScreenCapturePermissionData? = null
    /**
     * Null means no share is active.
     */
    private var currentShareMode: ShareMode? = null
    private var shouldRestoreForwardShareOnReverseBlock = false
    private var permissionBeforeReverseAttempt: ScreenCapturePermissionData? = null
    private var forwardShareStoppedAtMs: Long = 0L
    private var permissionBeforeForwardShareStop: ScreenCapturePermissionData? = null
    private var ignoreStopShareDuringReverseTransition = false
    private var reverseApprovalPending = false
    private var manualDisconnectRequested = false
    private var awaitingTransportSessionResume = false
    private var resumeScreenControlOnce: Boolean = false
    private var hostCaptureInterruptedRetryCount: Int = 0
    private var hostCaptureInterruptedRetryJob: Job? = null
    private var remoteControlDataChannel: WebRtcDataChannel? = null
    private var remoteControlInputJob: Job? = null
    /**
     * Lazy, so the injector is created only if remote input is actually used.
     */
    private val screenInputInjector: ScreenInputInjector by lazy { createScreenInputInjector() }
    private var hostScreenControl: HostScreenControlSession? = null

    private var byomPeerConnection: WebRtcPeerConnection? = null
    private var byomIceJob: Job? = null
    private var byomTrackJob: Job? = null

    private enum class ShareMode {
        UploadToHost,
        ReverseFromHost,
    }

    init {
        // Registered at construction, so remote log lines reach this instance before start() is
        // called.
        ReceiveDiagnostics.setRemoteLogCallback { jsonLine ->
            handleRemoteLogLine(jsonLine)
        }
    }

    override fun start() {
        // Clears the flags that stop() sets, so a restart after stop() begins from a clean
        // connection state.
        manualDisconnectRequested = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        clearForwardShareStopContext()
        discoverySuppressedForConnection = false
        _state.update {
            it.copy(
                isSharingScreen = false,
            )
        }
        startDiscoveryLoopIfNeeded()
    }

    override fun stop() {
        // Set first, before any teardown step below runs.
        manualDisconnectRequested = true
        stopExternalCaptureEndWatch()
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        // Background execution and capture end before the permission is dropped, so no capture
        // runs without a held permission.
        ScreenShareBackgroundExecution.end()
        webRtcEngine.stopScreenCapture()
        // No capture permission carries over past stop().
        grantedPermission = null
        currentShareMode = null
        resetHostCaptureInterruptedRetry()
        clearReverseFallbackState()
        clearForwardShareStopContext()
        blockedToastClearJob?.cancel()
        blockedToastClearJob = null
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        cleanupPeerConnection()
        // Runs on the scope, so stop() returns before discovery has actually stopped.
        scope.launch { discoveryService.stopDiscovery() }
        discoverySuppressedForConnection = false
        discoveryRefreshJob?.cancel()
        discoveryRefreshJob = null
        // Both start() and stop() force isSharingScreen to false, so the UI never shows a share
        // across a restart.
        _state.update {
            it.copy(
                isSharingScreen = false,
            )
        }
        startShareJob?.cancel()
        localIceJob?.cancel()
        localIceJob = null
        signalingJob?.cancel()
        discoveryJob?.cancel()
        discoveryJob = null
        incomingJob?.cancel()
    }

    companion object {
        private const val REMOTE_CONTROL_DATA_CHANNEL_LABEL = "remote-input"
        private const val DIRECT_JOIN_TIMEOUT_MS = 30000L
        private const val REMOTE_JOIN_TIMEOUT_MS = 30000L
        private const val DISCOVERY_REFRESH_SPINNER_MIN_DURATION_MS = 700L
        private const val DISCOVERY_REFRESH_MIN_INTERVAL_MS = 2000L
        private const val BLOCKED_TOAST_DURATION_MS = 4000L
        private const val REVERSE_REQUEST_TIMEOUT_MS = 12000L
        private const val REVERSE_CAST_MAX_KBPS = 12000
        private const val SHARE_NEGOTIATION_TIMEOUT_MS = 15000L
        private const val SIGNALING_TRANSPORT_RECOVERY_MAX_ATTEMPTS = 6
        private const val SIGNALING_TRANSPORT_RECOVERY_BASE_DELAY_MS = 750L
        private const val SIGNALING_TRANSPORT_RECOVERY_MAX_DELAY_MS = 4000L
        private const val REVERSE_RESTORE_CONTEXT_WINDOW_MS = 5000L
        /**
         * Ten ticks of 50 ms gives a total wait of 500 ms.
         */
        private const val REVERSE_RESTORE_WAIT_TICKS = 10
        private const val REVERSE_RESTORE_WAIT_TICK_MS = 50L
        /**
         * Four start attempts 120 ms apart, so the retries span about 360 ms after the first
         * attempt.
         */
        private const val REVERSE_RESTORE_START_ATTEMPTS = 4
        private const val REVERSE_RESTORE_START_RETRY_MS = 120L
        /**
         * Two retries, each after a 1500 ms delay.
         */
        private const val MAX_HOST_CAPTURE_INTERRUPT_RETRIES = 2
        private const val HOST_CAPTURE_INTERRUPT_RETRY_DELAY_MS = 1500L
    }

}

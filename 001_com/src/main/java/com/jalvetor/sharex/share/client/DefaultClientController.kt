/*
 * Runs the client side of screen sharing. It finds hosts, opens a direct WebSocket or a PIN/remote
 * signaling connection, and negotiates WebRTC peer connections in three directions: a forward
 * share (this device's screen sent to the host), reverse mirroring (the host's screen received
 * here) and a separate BYOM session that answers a host offer. UI calls and the handlers invoked
 * by the signaling collectors all change one MutableStateFlow of ClientUiState plus a set of
 * private flags and Jobs, and the UI reads that flow as state. Forward and reverse starts go
 * through startShareJob and startShareMutex one at a time. Each start closes the old connection,
 * sends a new offer and arms a negotiation timeout, which the host's answer (forward) or a
 * Receiving state (reverse) makes stand down. A signaling drop snapshots the interrupted share so
 * handleConnectionApproved can rebuild it after the host approves again, and discovery is stopped
 * while connected and resumed on teardown.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.AudioCaptureOptions
import com.jalvetor.sharex.share.shared.BYOMClientState
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientDeviceName
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.DiscoveryService
import com.jalvetor.sharex.share.shared.HostScreenControlState
import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.IceServerConfigDefaults
import com.jalvetor.sharex.share.shared.ReceiveDiagnostics
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.RemoteServerConfig
import com.jalvetor.sharex.share.shared.ScreenCaptureCancelledByUser
import com.jalvetor.sharex.share.shared.ScreenCaptureNotSupported
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionRequired
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenInputInjector
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SessionDescriptionData
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.VideoQualityProfile
import com.jalvetor.sharex.share.shared.WebRtcDataChannel
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import com.jalvetor.sharex.share.shared.applyHighQualityVideoSdpHints
import com.jalvetor.sharex.share.shared.createScreenInputInjector
import com.jalvetor.sharex.share.shared.currentTimeMillis
import com.jalvetor.sharex.share.shared.generateClientId
import com.jalvetor.sharex.share.shared.getPlatformName
import com.jalvetor.sharex.share.shared.getSavedDeviceName
import com.jalvetor.sharex.share.shared.isHostGoneError
import com.jalvetor.sharex.share.shared.isSecureOrigin
import com.jalvetor.sharex.share.shared.isValidRemotePin
import com.jalvetor.sharex.share.shared.platformName
import com.jalvetor.sharex.share.shared.shareXJson
import com.jalvetor.sharex.utils.sharedpreference.SharedPreferenceUtils
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext


/**
 * Preference key under which the generated client id is stored between runs.
 */
private const val KEY_CLIENT_ID = "client_id"

/**
 * Returns the stored id when a non-blank one exists. Otherwise it generates a new id and tries to
 * store it. A failed write is swallowed, so the new id is still used, but the next call finds
 * nothing stored and generates a different one.
 */
private fun resolvePersistentClientId(): String {
    // orEmpty plus trim makes a missing value and a whitespace-only value both count as absent, so
    // neither is ever returned as an id.
    val existing = SharedPreferenceUtils.readString(KEY_CLIENT_ID, null).orEmpty().trim()
    if (existing.isNotEmpty()) {
        return existing
    }

    val generated = generateClientId()
    // The write is wrapped so that a storage failure cannot stop the controller from being
    // constructed.
    runCatching {
        SharedPreferenceUtils.writeString(KEY_CLIENT_ID, generated)
    }
    return generated
}

/**
 * Implements ClientController on top of the given CoroutineScope, in which every background job
 * below is launched. iceServers is passed to each peer connection it creates, and the TURN hint in
 * timeout messages checks it. alwaysRequestPermissionOnStart makes startMirroring drop the cached
 * capture permission and ask again on every start.
 */
class DefaultClientController(
    internal val scope: CoroutineScope,
    internal val discoveryService: DiscoveryService,
    internal val webRtcEngine: WebRtcEngine,
    private val iceServers: List<IceServerConfig>,
    private val alwaysRequestPermissionOnStart: Boolean = false,
) : ClientController {

    /**
     * The one mutable copy of the UI state. Every change goes through update with copy, so
     * concurrent updates each start from the latest value. It is internal so that collectors in
     * this package can write to it too.
     */
    internal val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state

    /**
     * Resolved once at construction, so every direct and remote connection this controller opens
     * sends the same id.
     */
    private val persistentClientId: String = resolvePersistentClientId()

    /**
     * The direct client. Each connect path nulls whichever client it is not using.
     */
    internal var signalingClient: SignalingClient? = null
    /**
     * The relay client used for PIN and remote-host connections. sendFileViaRelay works only while
     * it is set.
     */
    internal var remoteSignalingClient: RemoteSignalingClient? = null
    /**
     * Picks which of the two clients sendOverTransport and canSendFailureToHost use. A message is
     * silently not sent when the chosen client is null even if the other one is set.
     */
    internal var isUsingRemote: Boolean = false
    /**
     * The single connection used by the forward share or by reverse mirroring, never both at once.
     * It is replaced on each start, and cleanupPeerConnection closes and nulls it.
     */
    private var peerConnection: WebRtcPeerConnection? = null
    /**
     * Remote ICE candidates that arrived before the host's answer was applied, or that failed to
     * apply. flushPendingRemoteIce retries them, and cleanupPeerConnection empties the list.
     */
    private val pendingRemoteIce = mutableListOf<IceCandidateData>()
    /**
     * Becomes true only once handleAnswer has applied the host's answer to the current connection.
     * Until then remote candidates are buffered, and the forward negotiation timeout uses this
     * flag to decide whether to fire.
     */
    private var remoteDescriptionSet = false

    /**
     * Each Job field holds the running instance of one background task so that a restart or
     * teardown can cancel it first. Null means nothing of that kind is running.
     */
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
    /**
     * Join timeouts are internal because the connection-state collectors start and cancel them as
     * well.
     */
    internal var remoteJoinTimeoutJob: Job? = null
    internal var directJoinTimeoutJob: Job? = null
    private var blockedToastClearJob: Job? = null
    private var reverseRequestTimeoutJob: Job? = null
    private var shareNegotiationTimeoutJob: Job? = null
    private var signalingTransportRecoveryJob: Job? = null
    /**
     * Counts reconnect attempts of the current recovery. clearSignalingTransportRecovery resets it
     * to 0.
     */
    internal var signalingTransportRecoveryAttempts: Int = 0
    /**
     * Time of the last accepted manual refresh. The initial 0 lets the first refresh through the 2
     * s throttle.
     */
    private var lastDiscoveryRefreshAtMs: Long = 0L

    /**
     * Starts use tryLock, not lock, so a second start while one holds the mutex returns at once
     * instead of queueing behind it. The lock is taken before each try block, so each finally
     * unlocks only a lock it owns.
     */
    private val startShareMutex = Mutex()
    /** Set while connected to a host so background discovery does not run. */
    private var discoverySuppressedForConnection = false

    /**
     * Screen capture permission cached once the user confirms a broadcast,
     * to avoid repeated consent dialogs. Cleared when the broadcast is cancelled.
     */
    internal var grantedPermission: ScreenCapturePermissionData? = null
    /**
     * Which direction the current peer connection serves, or null when there is none. Timeouts and
     * failure handlers compare against it to tell whether they still apply to the share that is
     * running.
     */
    internal var currentShareMode: ShareMode? = null
    /**
     * These two fields are set when a reverse share replaces a running or just-stopped forward
     * share, or when recovery finds both directions active. handleReverseFailure uses them to
     * restart that forward share with its permission.
     */
    private var shouldRestoreForwardShareOnReverseBlock = false
    private var permissionBeforeReverseAttempt: ScreenCapturePermissionData? = null
    /**
     * Set by stopMirroring when a forward share was running, so a reverse approval within
     * REVERSE_RESTORE_CONTEXT_WINDOW_MS can still treat that share as restorable. 0 means no
     * recorded stop.
     */
    private var forwardShareStoppedAtMs: Long = 0L
    private var permissionBeforeForwardShareStop: ScreenCapturePermissionData? = null
    // True while switching over to a reverse share; a HostCaptureInterrupted signal in this window is ignored.
    private var ignoreStopShareDuringReverseTransition = false
    // True while a reverse share is waiting for the host's approval; the reverse request timeout checks it.
    private var reverseApprovalPending = false
    /** Distinguishes a deliberate [disconnect] from an automatic reconnect attempt. */
    internal var manualDisconnectRequested = false
    /** Set while a transport-only reconnect is awaiting its session resume. */
    internal var awaitingTransportSessionResume = false
    /**
     * Set during transport recovery when host screen control was Active. takeResumeControl reads
     * it and resets it, so only the first control session created after recovery sees true.
     */
    private var resumeScreenControlOnce: Boolean = false
    // Consecutive auto-retry attempts after a host capture interruption during reverse mirroring.
    private var hostCaptureInterruptedRetryCount: Int = 0
    /**
     * The pending delayed call to startReverseMirroring after a host capture interruption. Any new
     * interruption or reset cancels it.
     */
    private var hostCaptureInterruptedRetryJob: Job? = null
    /**
     * Created on the reverse connection before its offer is made. sendRemoteInput writes to it,
     * and cleanupPeerConnection closes it together with the connection.
     */
    private var remoteControlDataChannel: WebRtcDataChannel? = null
    private var remoteControlInputJob: Job? = null
    /**
     * Lazy, so the injector is created only if remote input is actually used. Null where input
     * can't be injected.
     */
    private val screenInputInjector: ScreenInputInjector? by lazy { createScreenInputInjector() }
    /**
     * Exists only during a forward share on platforms with an input injector. The allow, deny and
     * stop calls below forward to it and do nothing while it is null.
     */
    private var hostScreenControl: HostScreenControlSession? = null

    /**
     * BYOM: peer connection for the host camera stream
     */
    private var byomPeerConnection: WebRtcPeerConnection? = null

    /**
     * BYOM: jobs collecting the BYOM peer connection's ICE/track flows
     */
    private var byomIceJob: Job? = null
    private var byomTrackJob: Job? = null

    /**
     * UploadToHost marks a connection that carries this device's screen to the host.
     * ReverseFromHost marks one that receives the host's screen.
     */
    internal enum class ShareMode {
        UploadToHost,
        ReverseFromHost,
    }

    /**
     * The callback is assigned, not added. A later assignment from another controller replaces
     * this one, and each line is then forwarded to the host over signaling.
     */
    init {
        ReceiveDiagnostics.remoteLogCallback = { jsonLine ->
            handleRemoteLogLine(jsonLine)
        }
    }

    /**
     * Clears any leftover disconnect, recovery and timeout state so a new session starts clean.
     * Suppression is lifted first because startDiscoveryLoopIfNeeded returns early while discovery
     * is suppressed.
     */
    override fun start() {
        manualDisconnectRequested = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        clearForwardShareStopContext()
        discoverySuppressedForConnection = false
        startDiscoveryLoopIfNeeded()
    }

    /**
     * Full teardown of capture, share, timers and discovery. The manual-disconnect flag is set
     * first, so transport drops reported while this runs are ignored by the recovery paths.
     */
    override fun stop() {
        manualDisconnectRequested = true
        stopExternalCaptureEndWatch()
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        ScreenShareBackgroundExecution.end()
        webRtcEngine.stopScreenCapture()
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
        // stopDiscovery suspends, so it runs in its own coroutine and may finish after the rest of
        // stop().
        scope.launch { discoveryService.stopDiscovery() }
        discoverySuppressedForConnection = false
        discoveryRefreshJob?.cancel()
        discoveryRefreshJob = null
        startShareJob?.cancel()
        localIceJob?.cancel()
        localIceJob = null
        signalingJob?.cancel()
        discoveryJob?.cancel()
        discoveryJob = null
        incomingJob?.cancel()
    }

    /**
     * Restarts discovery on demand, but only while idle, discovering or in error. It does nothing
     * while suppressed for a connection, while a refresh is still running, or within 2 s of the
     * last accepted refresh.
     */
    override fun refreshDiscovery() {
        if (discoverySuppressedForConnection) {
            return
        }
        // Connecting, Connected, Sharing and Receiving all block a refresh, so a scan never
        // restarts during a session.
        val connectionState = _state.value.connectionState
        val canRefresh = connectionState == ClientConnectionState.Idle ||
            connectionState == ClientConnectionState.Discovering ||
            connectionState is ClientConnectionState.Error
        if (!canRefresh) {
            return
        }
        if (discoveryRefreshJob?.isActive == true) {
            return
        }
        // Example: a refresh accepted at t=10000 blocks one at 11500 (1500 < 2000) and lets one at
        // 12100 through.
        val now = currentTimeMillis()
        // Throttle refreshes to at most one every 2 seconds
        if (now - lastDiscoveryRefreshAtMs < DISCOVERY_REFRESH_MIN_INTERVAL_MS) {
            return
        }
        // The time is recorded before the job runs, so a refresh that fails still counts toward
        // the throttle.
        lastDiscoveryRefreshAtMs = now
        discoveryRefreshJob = scope.launch {
            try {
                _state.update { it.copy(isDiscoveryRefreshing = true) }
                // Stop then start restarts the scan. Each step's failure is only logged, so the
                // other step and the spinner reset still run.
                runCatching { discoveryService.stopDiscovery() }
                    .onFailure { error ->
                        println("CLIENT_CONTROLLER: Discovery refresh stop failed: ${error.message}")
                    }
                runCatching { discoveryService.startDiscovery() }
                    .onFailure { error ->
                        println("CLIENT_CONTROLLER: Discovery refresh start failed: ${error.message}")
                    }
                // Keeps isDiscoveryRefreshing true for at least 700 ms after restarting.
                delay(DISCOVERY_REFRESH_SPINNER_MIN_DURATION_MS)
            } finally {
                // Runs even when the job is cancelled, for example by suppressDiscovery, so the
                // spinner flag never stays true.
                _state.update { it.copy(isDiscoveryRefreshing = false) }
                discoveryRefreshJob = null
            }
        }
    }

    override fun connectToHost(url: String) {
        connectToHost(url, null)
    }

    /**
     * Same as connectToHost but passes resume = true on to the direct or remote state collector.
     */
    fun resumeConnectionToHost(url: String) {
        connectToHost(url, null, true)
    }

    fun resumeConnectionToDiscoveredHost(host: DiscoveredHost) {
        connectToDiscoveredHost(host, true)
    }

    private fun connectToHost(url: String, preferredRoomName: String?, resume: Boolean = false) {
        println("CLIENT_CONTROLLER: connectToHost called with url: $url")
        val trimmedUrl = url.trim()
        if (trimmedUrl.isBlank()) {
            println("CLIENT_CONTROLLER: URL is blank, returning")
            return
        }
        val remoteUrl = RemoteServerConfig.REMOTE_SERVER_URL
        // Checked before URL parsing, so a value that looks like a PIN is never tried as a host
        // address. Without a configured relay URL this becomes an Error state and nothing is
        // disconnected.
        if (isValidRemotePin(trimmedUrl)) {
            if (remoteUrl.isNullOrBlank()) {
                _state.update {
                    it.copy(
                        connectionState = ClientConnectionState.Error(
                            "PIN connection is unavailable right now. Please use host URL/IP."
                        )
                    )
                }
                return
            }
            println("CLIENT_CONTROLLER: Interpreting '$trimmedUrl' as PIN (remoteServerUrl=$remoteUrl)")
            // The room name is set here, and connectToRemoteHost keeps the same label because it
            // receives it as hostName.
            _state.update { it.copy(connectedRoomName = "Host ($trimmedUrl)") }
            connectToRemoteHost(
                serverUrl = remoteUrl,
                hostName = "Host ($trimmedUrl)",
                hostPin = trimmedUrl,
                resume = resume
            )
            return
        }
        // Returns null for blank input, a non-ws scheme or an empty authority. Any of these sets
        // an Error state before anything is torn down.
        val normalizedUrl = normalizeDirectHostUrl(trimmedUrl)
        if (normalizedUrl == null) {
            _state.update {
                it.copy(
                    connectionState = ClientConnectionState.Error(
                        "Invalid host address. Use 6-digit PIN or host URL/IP (for example: 192.168.1.10:9090)."
                    )
                )
            }
            return
        }
        if (isDirectWsBlockedOnSecureOrigin(normalizedUrl)) {
            val remoteConfigHint = if (remoteUrl.isNullOrBlank()) {
                "Remote signaling URL is not configured."
            } else {
                "Configured remote signaling URL: $remoteUrl"
            }
            _state.update {
                it.copy(
                    connectionState = ClientConnectionState.Error(
                        "This browser page is running on HTTPS, so direct ws:// host connections are blocked. " +
                            "Open ShareX over HTTP on the same network, or use a remote signaling server with wss://. " +
                            remoteConfigHint
                    )
                )
            }
            return
        }
        println("CLIENT_CONTROLLER: Normalized direct host URL: $normalizedUrl")
        // From here the old session is taken apart. Clearing the manual flag makes later drops of
        // the new transport recoverable again, and the share state is reset before the new client
        // exists so that no stale mode or fallback outlives the old host.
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
        isUsingRemote = false
        signalingJob?.cancel()
        incomingJob?.cancel()
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        println("CLIENT_CONTROLLER: Setting state to Connecting")
        // Stored in the UI state as address and port. Both stay null when parsing fails.
        val parsedHost = extractHostAndPort(normalizedUrl)
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                connectedRoomName = preferredRoomName ?: describeConnectionTarget(normalizedUrl),
                connectedHostAddress = parsedHost?.first,
                connectedHostPort = parsedHost?.second,
                isRemoteConnection = false
            )
        }
        // Old clients are disconnected in their own coroutines, and the new client is created
        // without waiting for them.
        signalingClient?.let { existing ->
            println("CLIENT_CONTROLLER: Disconnecting existing client")
            scope.launch { existing.disconnect() }
        }
        remoteSignalingClient?.let { existing ->
            println("CLIENT_CONTROLLER: Disconnecting existing remote client")
            scope.launch { existing.disconnect() }
        }
        remoteSignalingClient = null
        // The same persistent id is used for every host, while the name is resolved again on each
        // connect.
        val clientId = persistentClientId
        val clientName = resolveClientName()
        println("CLIENT_CONTROLLER: Creating SignalingClient - clientId=$clientId, clientName=$clientName")
        val client = SignalingClient(scope, normalizedUrl, clientId, clientName)
        signalingClient = client
        // With UNDISPATCHED the collector runs right here up to its first suspension, so it is
        // already subscribed before the state collector is launched.
        incomingJob = launchDirectIncomingCollector(client, CoroutineStart.UNDISPATCHED)
        // The state collector gets the normalized URL and the resume flag. Its Job is kept so the
        // next connect or a rejection can cancel it.
        signalingJob = launchDirectStateCollector(client, normalizedUrl, resume)
    }

    override fun connectToDiscoveredHost(host: DiscoveredHost) {
        connectToDiscoveredHost(host, false)
    }

    /**
     * Room name is set first so it shows while either path connects.
     */
    private fun connectToDiscoveredHost(
        host: DiscoveredHost,
        resume: Boolean = false,
    ) {
        println("CLIENT_CONTROLLER: connectToDiscoveredHost - isRemote=${host.isRemote}, hostId=${host.hostId}")
        _state.update { it.copy(connectedRoomName = host.name) }

        // The relay path is used only when the host is marked remote and carries a server URL.
        // Otherwise its wsUrl goes through connectToHost, including the PIN check and
        // normalization.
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

    /**
     * The host is identified either by hostId, for a discovered remote host, or by hostPin, for a
     * typed PIN. The teardown mirrors the direct path, and afterwards only the relay client is
     * set.
     */
    private fun connectToRemoteHost(
        serverUrl: String,
        hostId: String? = null,
        hostName: String? = null,
        hostPin: String? = null,
        resume: Boolean = false,
    ) {
        println("CLIENT_CONTROLLER: connectToRemoteHost - serverUrl=$serverUrl, hostId=$hostId, byPin=${!hostPin.isNullOrBlank()}")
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

        // Set before any message can be sent, so sendOverTransport and canSendFailureToHost use
        // the relay client from this point on.
        isUsingRemote = true

        // UI state update
        println("CLIENT_CONTROLLER: Setting state to Connecting")
        // hostName null keeps the room name already in state.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                connectedRoomName = hostName ?: it.connectedRoomName,
                isRemoteConnection = true,
            )
        }

        // Disconnect any existing connections
        signalingClient?.let { oldClient ->
            println("CLIENT_CONTROLLER: Disconnecting existing local client")
            scope.launch {
                oldClient.disconnect()
            }
        }
        // The direct client is nulled now. The old relay client is disconnected in the background
        // and replaced below.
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

        // The relay client receives the same persistent id and resolved name as a direct one.
        val remoteClient =
            RemoteSignalingClient(
                scope = scope,
                remoteServerUrl = serverUrl,
                hostId = hostId,
                hostPin = hostPin,
                clientId = clientId,
                clientName = clientName,
            )
        remoteSignalingClient = remoteClient

        // Collect incoming messages from remote client, started undispatched before the state collector
        incomingJob = launchRemoteIncomingCollector(remoteClient, hostName, CoroutineStart.UNDISPATCHED)

        signalingJob =
            launchRemoteStateCollector(remoteClient, hostPin, resume)
    }

    /**
     * Each launcher wraps one collect function in scope and returns its Job. The connect paths
     * store these Jobs as incomingJob and signalingJob so that the next connect or teardown can
     * cancel them.
     */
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

    /**
     * A user-initiated disconnect, so no toast is shown.
     */
    override fun disconnect() {
        endSession(null)
    }

    /**
     * Ends the whole session, shows an optional toast afterwards, and resumes discovery. Flags,
     * capture and timers are cleared synchronously. The client disconnects suspend, so they run in
     * the launched block together with the state reset. The cancellations at the end also take
     * effect in this call, without waiting for that block.
     */
    private fun endSession(toastMessage: String? = null) {
        // Set first so that drops caused by this teardown are ignored by
        // handleSignalingTransportDrop and endSessionForLostLanHost.
        manualDisconnectRequested = true
        resumeScreenControlOnce = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        clearNegotiationTimeouts()
        // Stop any background capture.
        ScreenShareBackgroundExecution.end()
        // Stops the capture right away, before the launched block disconnects signaling.
        webRtcEngine.stopScreenCapture()
        grantedPermission = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        blockedToastClearJob?.cancel()
        blockedToastClearJob = null
        // The clearing done above is repeated inside the block, so anything set between this call
        // and the block running is cleared as well.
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
                    isRemoteConnection = false,
                    connectionState = ClientConnectionState.Idle,
                    screenCaptureState = ScreenCaptureState.Idle,
                    connectedRoomName = "",
                    // Nothing of the ended session stays on screen (the offline watcher waits for this).
                    hostVideoTrack = null,
                    reverseMirroringRequested = false,
                )
            }

            // resumeDiscovery refuses while a share looks active. The reset just above makes that
            // check pass.
            resumeDiscovery()
            // Shown only after the reset above, so the toast outlives the teardown.
            toastMessage?.let(::showBlockedCastingToast)
        }

        // These run in this call, so no start or state collector keeps working while the teardown
        // coroutine is still waiting to run.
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
        _state.update { it.copy(manualHostUrl = url) }
    }

    /**
     * Picks the first step of a forward share. Web goes straight to startShare. Other platforms
     * move to PermissionRequired, either because always-request mode is on or because no
     * permission is cached, or to AwaitingConfirmation when a permission is cached.
     * onScreenCapturePermissionGranted, onScreenCapturePermissionDenied and confirmBroadcast
     * continue from those states.
     */
    override fun startMirroring() {
        println("CLIENT_CONTROLLER: startMirroring() called")
        clearReverseFallbackState()
        clearForwardShareStopContext()
        // A call while PermissionRequired or AwaitingConfirmation is already shown is ignored, so
        // repeated taps do not restart the flow.
        val currentState = _state.value
        // Only start if we're not already in a permission flow
        if (currentState.screenCaptureState !is ScreenCaptureState.PermissionRequired &&
            currentState.screenCaptureState !is ScreenCaptureState.AwaitingConfirmation
        ) {
            // On Web platforms, skip the permission step
            if (platformName.startsWith("Web")) {
                // Idle is set so that startShare's AwaitingConfirmation guard cannot block the Web
                // start.
                _state.update { it.copy(screenCaptureState = ScreenCaptureState.Idle) }
                startShare()
            } else {
                // If always-request mode is enabled, clear cached grant and request permission again.
                if (alwaysRequestPermissionOnStart) {
                    // The cached grant is dropped so confirmBroadcast cannot reuse it, which
                    // forces a fresh permission.
                    println("CLIENT_CONTROLLER: Always-request mode enabled, requesting permission flow")
                    grantedPermission = null
                    _state.update { it.copy(screenCaptureState = ScreenCaptureState.PermissionRequired) }
                    return
                }

                // If permission was already granted, ask for confirmation first;
                // otherwise request permission
                if (grantedPermission != null) {
                    // Skips the permission step and asks for confirmation with the cached grant.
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

    /**
     * Only asks the host for permission. The reverse peer connection is built later in
     * handleReverseShareApproved. Calls are ignored while a request is pending or another start
     * job is active, and a busy mutex ends the job quietly.
     */
    override fun startReverseMirroring() {
        println("CLIENT_CONTROLLER: startReverseMirroring() called")
        if (reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Reverse approval already pending")
            return
        }
        // Shares startShareJob with forward starts, so a forward start and a reverse request never
        // run at the same time.
        if (startShareJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Another share transition is already in progress")
            return
        }
        
        startShareJob = scope.launch {
            // Returning here skips the try, so the finally that unlocks runs only when the lock
            // was actually taken.
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: startReverseMirroring lock busy")
                return@launch
            }

            try {
                val currentState = _state.value
                // Any signaling client counts here. Whether its transport is up is not checked,
                // only the UI connection state.
                val hasRemoteClient = signalingClient != null || remoteSignalingClient != null
                val canRequestReverseShare = currentState.connectionState == ClientConnectionState.Connected ||
                    currentState.connectionState == ClientConnectionState.Sharing ||
                    currentState.connectionState == ClientConnectionState.Receiving

                if (hasRemoteClient && canRequestReverseShare) {
                    // Raised before the send, so a StopShare or HostCaptureInterrupted that
                    // arrives meanwhile is ignored, and the request timeout can see the request is
                    // still open.
                    reverseApprovalPending = true
                    // Ask the host for permission before starting the reverse share.
                    sendMessage(SignalingMessage.RequestReverseShare)
                    // After 12 s without approval, handleReverseFailure runs and the host is told
                    // the request was cancelled.
                    startReverseRequestTimeout()
                    println("CLIENT_CONTROLLER: Reverse-share permission requested from host")
                } else {
                    clearReverseFallbackState()
                    _state.update { it.copy(
                        screenCaptureState = ScreenCaptureState.Error("Not connected to host. Please wait for connection.")
                    )}
                }
            } catch (e: Exception) {
                // A failed send clears the pending flag and both fallback contexts, and leaves an
                // Error capture state with reverse mirroring not requested.
                println("CLIENT_CONTROLLER: Failed to start reverse mirroring: ${e.message}")
                e.printStackTrace()
                reverseApprovalPending = false
                clearReverseFallbackState()
                clearForwardShareStopContext()
                _state.update { it.copy(
                    screenCaptureState = ScreenCaptureState.Error(e.message ?: "Failed to start reverse mirroring"),
                    hostVideoTrack = null,
                    reverseMirroringRequested = false
                )}
            } finally {
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }
    
    /**
     * Stops whatever share is running and tells the host. When a forward share was active, the
     * stop time and the cached permission are recorded first, so a reverse approval arriving
     * within 5 s can restore that share if the reverse attempt fails.
     */
    override fun stopMirroring() {
        println("CLIENT_CONTROLLER: stopMirroring() called")

        resetHostCaptureInterruptedRetry()

        // Read once up front, because stopShare and cancelBroadcast below change the state.
        val currentState = _state.value
        val forwardShareWasActive = currentState.connectionState == ClientConnectionState.Sharing ||
                currentState.screenCaptureState is ScreenCaptureState.Capturing
        if (forwardShareWasActive) {
            // Taken before stopShare nulls grantedPermission, otherwise the snapshot would be
            // empty.
            markForwardShareStopContext(grantedPermission)
        } else {
            clearForwardShareStopContext()
        }
        // Clears any reverse fallback context before the share state is evaluated below.
        clearReverseFallbackState()
        
        // Handle different states appropriately
        when (currentState.screenCaptureState) {
            // Permission states - just cancel, don't send StopShare
            is ScreenCaptureState.PermissionRequired,
            is ScreenCaptureState.AwaitingConfirmation -> {
                // No connection exists yet during the permission states, so only the local
                // permission flow is cancelled and nothing is sent to the host.
                cancelBroadcast()
            }

            else -> {
                // Check if any share is active
                val isShareActive = currentState.connectionState == ClientConnectionState.Sharing ||
                    currentState.connectionState == ClientConnectionState.Receiving ||
                    currentState.screenCaptureState is ScreenCaptureState.Capturing ||
                    currentState.reverseMirroringRequested ||
                    peerConnection != null

                // peerConnection != null is also counted, so a connection that is still
                // negotiating is torn down as well.
                if (isShareActive) {
                    // Send StopShare to host so it knows we stopped
                    scope.launch {
                        try {
                            sendMessage(SignalingMessage.StopShare)
                        } catch (e: Throwable) {
                            println("CLIENT_CONTROLLER: Failed to send StopShare: ${e.message}")
                        }
                    }
                    // The local teardown runs at once and does not wait for the StopShare send. A
                    // send failure is only logged.
                    stopShare()
                }
            }
        }
    }
    
    /**
     * Caches the grant in both the controller and the engine, then asks for confirmation.
     * startShare refuses to run while AwaitingConfirmation is set, so nothing is captured until
     * confirmBroadcast.
     */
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
        // A blank message, or the generic denial text, is replaced with a message saying casting
        // was not started. Any other text is kept as it is.
        val normalizedMessage = if (message.isBlank() || message == "Screen capture permission was denied or cancelled.") {
            "Client cancelled screen capture permission. Screen casting was not started."
        } else {
            message
        }
        println("CLIENT_CONTROLLER: Screen capture permission denied: $normalizedMessage")
        // Tears down everything a start may have created and shows a toast. The host gets Error
        // and StopShare only if the active transport is connected.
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
                hostVideoTrack = null,
                reverseMirroringRequested = false,
            )
        }
        showStatusToast(normalizedMessage)
        // Sent in a coroutine because sending suspends. notifyHostForwardFailure returns at once
        // when the transport is down.
        scope.launch {
            notifyHostForwardFailure(normalizedMessage)
        }
    }

    /**
     * Uses the permission in the AwaitingConfirmation state when there is one, otherwise the
     * cached grant. With neither it goes back to PermissionRequired. The capture state is set to
     * Idle before startShare, because startShare ignores calls while AwaitingConfirmation is set.
     */
    override fun confirmBroadcast() {
        println("CLIENT_CONTROLLER: User confirmed broadcast, starting share")

        // Get the permission data from current state
        val currentCaptureState = _state.value.screenCaptureState
        // The confirmed permission is also cached, so the next startMirroring can skip the
        // permission step.
        if (currentCaptureState is ScreenCaptureState.AwaitingConfirmation) {
            println("CLIENT_CONTROLLER: Setting screen capture permission from awaiting confirmation")
            webRtcEngine.setScreenCapturePermission(currentCaptureState.permissionData)
            // Cache permission to avoid repeated consent dialogs
            grantedPermission = currentCaptureState.permissionData
        } else {
            // Permission already granted previously, reuse it
            val cachedPermission = grantedPermission
            // Without any permission, asking again is the only way forward, and nothing is
            // started.
            if (cachedPermission == null) {
                println("CLIENT_CONTROLLER: No permission available in confirmBroadcast, requesting permission")
                _state.update {
                    it.copy(
                        screenCaptureState = ScreenCaptureState.PermissionRequired
                    )
                }
                return
            }

            println("CLIENT_CONTROLLER: Using cached screen capture permission")
            webRtcEngine.setScreenCapturePermission(cachedPermission)
        }

        // Clear the confirmation dialog from UI state
        _state.update {
            // Leaving AwaitingConfirmation is required before startShare. Otherwise its first
            // guard would return without starting.
            it.copy(
                screenCaptureState = ScreenCaptureState.Idle
            )
        }

        // Start the actual share
        startShare()
    }

    /**
     * Dropping the cached grant makes the next startMirroring go through PermissionRequired again.
     */
    override fun cancelBroadcast() {
        println("CLIENT_CONTROLLER: User cancelled broadcast")

        // Clear cached permission
        grantedPermission = null

        // Stop any screen capture that might be running
        webRtcEngine.stopScreenCapture()

        // Update UI to remove confirmation dialog
        _state.update {
            it.copy(
                screenCaptureState = ScreenCaptureState.Idle
            )
        }
    }

    /**
     * Uploads a file over the relay connection only; with a direct connection it fails at once. It
     * sends a start message, then 256 KB chunks as base64, then an end message. Example: 614400
     * bytes gives 3 chunks of 262144, 262144 and 90112 bytes, with progress 0.05, 0.35, 0.65, 0.95
     * and then 1.0.
     */
    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun sendFileViaRelay(fileName: String, fileSize: Long, fileData: ByteArray, onProgress: (Float) -> Unit): Result<Unit> {
        return try {
            // Reads the relay client once, so the whole upload goes through the same client even
            // if the field changes mid-way.
            val remote = remoteSignalingClient
                ?: return Result.failure(Exception("Not connected via remote signaling"))

            // Ceiling division. coerceAtLeast(1) makes an empty file still send one empty chunk,
            // because copyOfRange(0, 0) is valid.
            val totalChunks = ((fileData.size + FILE_RELAY_CHUNK_SIZE - 1) / FILE_RELAY_CHUNK_SIZE).coerceAtLeast(1)
            // Twelve characters from the 36-character set. The same id tags the start, every chunk
            // and the end message of this upload.
            val uploadId = (1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

            // Send upload-start
            remote.send(
                SignalingMessage.FileUploadStart(
                    uploadId = uploadId,
                    fileName = fileName,
                    fileSize = fileSize,
                    totalChunks = totalChunks
                )
            )
            println("CLIENT_CONTROLLER: Chunked upload started: $fileName ($fileSize bytes, $totalChunks chunks)")
            // The start message counts as 5% of the progress.
            onProgress(0.05f) // Upload-start message counts as 5%

            // Send base64-encoded chunks (up to 95%)
            for (i in 0 until totalChunks) {
                val start = i * FILE_RELAY_CHUNK_SIZE
                // The last chunk stops at the end of the data, so only it can be shorter than the
                // chunk size.
                val end = minOf(start + FILE_RELAY_CHUNK_SIZE, fileData.size)
                val chunkBytes = fileData.copyOfRange(start, end)
                val base64Data = Base64.encode(chunkBytes)
                remote.send(
                    SignalingMessage.FileUploadChunk(
                        uploadId = uploadId,
                        index = i,
                        data = base64Data
                    )
                )
                // Progress: 5% (start) + up to 90% for chunks = up to 95%
                val progress = 0.05f + (0.9f * (i + 1) / totalChunks)
                // Chunk i+1 of n reports 0.05 + 0.9·(i+1)/n, so the last chunk reaches 0.95 and
                // 1.0 is reported only after the end message.
                onProgress(progress)
            }

            // Tell receiver we're done uploading chunks
            remote.send(SignalingMessage.FileUploadEnd(uploadId = uploadId))

            // Report completion
            onProgress(1.0f)
            println("CLIENT_CONTROLLER: Chunked upload completed: $fileName ($totalChunks chunks sent)")
            Result.success(Unit)
        } catch (e: Exception) {
            // A failed send returns the exception. Chunks already sent stay sent, and no end
            // message follows.
            println("CLIENT_CONTROLLER: File relay failed: ${e.message}")
            Result.failure(e)
        }
    }

    /**
     * Starts a forward share, with at most one start at a time. The order is a preflight StopShare
     * (non-Web), cleanup of the old connection, capture, the new connection, audio and video
     * tracks, the control channel, ICE forwarding, an offer with quality hints, the local
     * description, the offer send, the negotiation timeout, and finally the Sharing state.
     * Failures are sorted by exception type in the catch blocks.
     */
    internal fun startShare() {
        println("CLIENT_CONTROLLER: startShare() called")
        println("CLIENT_CONTROLLER: Current screenCaptureState = ${_state.value.screenCaptureState}")

        // CRITICAL: Don't start if we're awaiting user confirmation
        if (_state.value.screenCaptureState is ScreenCaptureState.AwaitingConfirmation) {
            println("CLIENT_CONTROLLER: Currently awaiting confirmation, ignoring startShare call")
            return
        }

        // startReverseMirroring and handleReverseShareApproved use the same job slot, so this also
        // blocks a forward start during a reverse transition.
        if (startShareJob?.isActive == true) {
            println("CLIENT_CONTROLLER: startShare already in progress, ignoring duplicate trigger")
            return
        }

        // UNDISPATCHED makes the job run right away in this call up to its first suspension.
        startShareJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // The mutex is checked again inside the job, so starts launched from elsewhere cannot
            // overlap either.
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: startShare lock busy, ignoring duplicate trigger")
                return@launch
            }
            try {
                // State is read again after the lock is taken, because it may have changed since
                // the outer check.
                val stateAtStart = _state.value
                if (stateAtStart.screenCaptureState is ScreenCaptureState.AwaitingConfirmation) {
                    println("CLIENT_CONTROLLER: Waiting for user confirmation, skipping startShare")
                    return@launch
                }
                // A share that is fully running, with a live connection, is left as it is instead
                // of being restarted.
                if (stateAtStart.connectionState == ClientConnectionState.Sharing &&
                    stateAtStart.screenCaptureState == ScreenCaptureState.Capturing &&
                    peerConnection != null
                ) {
                    println("CLIENT_CONTROLLER: Already sharing and capturing, skipping startShare")
                    return@launch
                }

                // Make sure we're connected to host
                val connectionState = stateAtStart.connectionState
                // Only states reached after the host approved the session count as connected.
                // Connecting and Idle refuse the start.
                val isConnected = connectionState == ClientConnectionState.Connected ||
                        connectionState == ClientConnectionState.Sharing ||
                        connectionState == ClientConnectionState.Receiving
                val hasSignaling = signalingClient != null || remoteSignalingClient != null

                // With no client or no approval, the start fails as an Error capture state and the
                // host is not contacted.
                if (!hasSignaling || !isConnected) {
                    println("CLIENT_CONTROLLER: Cannot start share - not connected to host (state: ${_state.value.connectionState})")
                    _state.update {
                        it.copy(
                            screenCaptureState = ScreenCaptureState.Error(
                                "Not connected to host. Please wait for connection."
                            )
                        )
                    }
                    return@launch
                }

                // Non-Web clients send StopShare before any teardown, and Web clients send it just
                // before the offer instead. In both cases the host receives a StopShare ahead of
                // the new offer.
                val isWeb = getPlatformName().startsWith("Web")
                if (!isWeb) {
                    println("CLIENT_CONTROLLER: Sending preflight StopShare before new offer")
                    sendMessage(SignalingMessage.StopShare)
                }

                // Cleanup must come first, so the new connection starts with an empty ICE buffer
                // and remoteDescriptionSet false.
                println("CLIENT_CONTROLLER: Cleaning up previous peer connection")
                cleanupPeerConnection()
                suppressDiscovery()

                println("CLIENT_CONTROLLER: Starting screen capture")
                // Throws ScreenCapturePermissionRequired or ScreenCaptureCancelledByUser, which
                // the catch clauses turn into PermissionRequired or a quiet abandon.
                val videoTrack = startScreenCaptureWithCachedPermission()

                println("CLIENT_CONTROLLER: Screen capture started, creating peer connection")
                // The connection is created only after capture succeeded, so a failed capture
                // leaves no connection to clean up.
                val pc = webRtcEngine.createPeerConnection(iceServers)
                peerConnection = pc
                // Set before the offer, so the negotiation timeout and handleAnswer see the
                // forward mode.
                currentShareMode = ShareMode.UploadToHost

                // Both observers cancel the previous connection's collectors first, so only this
                // connection feeds the state.
                observeRemoteTrack(pc)
                observeConnectionLost(pc)

                println("CLIENT_CONTROLLER: Adding local video track")
                // The video track is added before the offer is made, so it is part of the
                // negotiated SDP.
                pc.addLocalVideoTrack(videoTrack)

                // Desktop captures system audio but not the microphone. Other platforms use the
                // engine's default options.
                val audioOptions = if (getPlatformName().startsWith("Desktop", ignoreCase = true)) {
                    AudioCaptureOptions(microphone = false, systemAudio = true)
                } else {
                    AudioCaptureOptions.Default
                }
                // Audio diagnostics go to the host through sendDiagnosticLog, each one in its own
                // coroutine.
                webRtcEngine.setAudioDiagnosticLogCallback { msg ->
                    scope.launch { logAudioDiagnostic(text = msg) }
                }
                // A failed audio start only means a video-only share.
                val localAudioTrack = runCatching {
                    webRtcEngine.startAudioCapture(audioOptions)
                }.getOrNull()
                if (localAudioTrack != null) {
                    println(
                        "CLIENT_CONTROLLER: Adding local audio track (mic=${audioOptions.microphone}, system=${audioOptions.systemAudio})",
                    )
                    pc.addLocalAudioTrack(localAudioTrack)
                } else {
                    println("CLIENT_CONTROLLER: Audio capture unavailable - continuing video-only")
                }

                // The control channel is created before the offer, and only where an input
                // injector exists. The session mirrors its state into hostScreenControl and turns
                // interactive capture on while the state is Active.
                screenInputInjector?.let { injector ->
                    val dc = pc.createDataChannel(REMOTE_CONTROL_DATA_CHANNEL_LABEL)
                    hostScreenControl = HostScreenControlSession(
                        scope = scope,
                        dataChannel = dc,
                        injector = injector,
                        targetPlatform = getPlatformName(),
                        onControlStateChanged = { state ->
                            _state.update { it.copy(hostScreenControl = state) }
                            webRtcEngine.setInteractiveCapture(state == HostScreenControlState.Active)
                        },
                        takeResumeControl = {
                            val resume = resumeScreenControlOnce
                            resumeScreenControlOnce = false
                            resume
                        },
                    ).also { it.start() }
                }

                // ICE collection starts before setLocalDescription, so the candidates gathered
                // from then on are collected.
                localIceJob?.cancel()
                localIceJob = scope.launch {
                    collectIceCandidates(pc, this@DefaultClientController)
                }
                // Rotation forwarding and the external-end watch run for as long as the share
                // does. stopShare and the other teardown paths cancel the watch.
                startDisplayRotationForwarding()
                startExternalCaptureEndWatch()

                println("CLIENT_CONTROLLER: Creating and setting offer")
                // The same hinted offer is set locally and sent to the host.
                val offer = pc.createOffer()
                println("CLIENT_CONTROLLER: Original SDP offer created (length=${offer.sdp.length})")

                // Request high-quality video
                val modifiedOffer = modifySdpForHighQuality(offer)

                println("CLIENT_CONTROLLER: 📤 Setting local description with full-resolution constraints")
                println("CLIENT_CONTROLLER: Modified SDP preview (first 500 chars):")
                println(modifiedOffer.sdp.take(500))

                // If this throws, the generic catch below fails the start and notifies the host.
                pc.setLocalDescription(modifiedOffer)

                // A start cancelled by stopShare or endSession while suspended ends here without
                // sending an offer.
                if (!isActive) {
                    println("CLIENT_CONTROLLER: startShare cancelled before the offer went out")
                    return@launch
                }

                // Web clients send their StopShare right before the offer; failures are ignored
                if (isWeb) {
                    // Failure is ignored here, unlike the preflight send above, so a failed
                    // StopShare cannot prevent the offer.
                    runCatching { sendMessage(SignalingMessage.StopShare) }
                }
                sendMessage(SignalingMessage.Offer(modifiedOffer))
                // Fires after 15 s unless handleAnswer has applied the answer or the mode has
                // changed.
                startShareNegotiationTimeout(ShareMode.UploadToHost)

                // Sharing is shown once the offer is out and before the answer arrives. A
                // cancelled job leaves the state alone.
                if (isActive) {
                    println("CLIENT_CONTROLLER: State -> Sharing")
                    _state.update {
                        it.copy(
                            connectionState = ClientConnectionState.Sharing,
                            screenCaptureState = ScreenCaptureState.Capturing,
                            hostVideoTrack = null,
                        )
                    }
                    // Brackets the running share. Every teardown path calls end().
                    ScreenShareBackgroundExecution.begin("webrtc-share")
                } else {
                    println("CLIENT_CONTROLLER: startShare cancelled after the offer went out")
                }
            } catch (e: ScreenCaptureCancelledByUser) {
                // Closing the picker is not an error. The start is rolled back without a toast,
                // and the host gets only a StopShare.
                println("CLIENT_CONTROLLER: Screen picker dismissed before a source was chosen")
                abandonForwardShareStart()
            } catch (e: ScreenCapturePermissionRequired) {
                // The engine wants a new permission, so the flow goes back to PermissionRequired
                // instead of failing.
                println("CLIENT_CONTROLLER: Screen capture permission required")
                currentShareMode = null
                clearShareNegotiationTimeout()
                _state.update {
                    it.copy(screenCaptureState = ScreenCaptureState.PermissionRequired)
                }
                ScreenShareBackgroundExecution.end()
            } catch (e: ScreenCaptureNotSupported) {
                // Unsupported capture and any other failure both roll back the start, show a toast
                // and notify the host.
                println("CLIENT_CONTROLLER: Screen capture not supported: ${e.message}")
                failForwardShareStart(
                    e.message ?: "Screen capture is not supported on this device.",
                    notifyHost = true,
                )
            } catch (e: Exception) {
                println("CLIENT_CONTROLLER: Screen capture failed: ${e.message}")
                e.printStackTrace()
                failForwardShareStart(
                    e.message ?: "Failed to start screen casting.",
                    notifyHost = true,
                )
            } finally {
                // Always unlocks, because the lock was taken before the try. Clearing the slot
                // lets the next start through its isActive check.
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }

    /**
     * Local teardown to Connected with an Idle capture state. It sends nothing to the host, so
     * callers that must inform the host, such as stopMirroring, send StopShare themselves.
     */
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
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Idle,
                hostVideoTrack = null,
                reverseMirroringRequested = false
            )
        }
    }

    /**
     * Same as stopShare, but the caller picks the resulting connection state. During an iOS
     * forward share the running broadcast and the cached permission are kept, so a later re-share
     * can reuse them.
     */
    internal fun stopShareForConnectionLoss(targetConnectionState: ClientConnectionState) {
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
        // The preserve check runs before currentShareMode and the state are cleared, because it
        // reads both.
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
        _state.update {
            it.copy(
                connectionState = targetConnectionState,
                screenCaptureState = ScreenCaptureState.Idle,
                hostVideoTrack = null,
                reverseMirroringRequested = false
            )
        }
    }

    /**
     * Called once the host approves the session. It cancels join timeouts and re-announces
     * capabilities. If a share was interrupted, it rebuilds that share: a reverse share wins over
     * a forward one. Example: Receiving with mode UploadToHost resumes only the reverse share.
     */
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

        // These conditions match the ones prepareSessionForTransportRecovery used when it saved
        // the interrupted share.
        val currentState = _state.value
        // Signaling loss means the active forward/reverse session cannot continue. When the host approves again on a
        // recovered session, rebuild the interrupted share instead of returning the phone to plain Connected state.
        val resumeReverseAfterApproval = reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            currentState.connectionState == ClientConnectionState.Receiving ||
            currentState.reverseMirroringRequested
        // Forward resumes only when reverse does not, so exactly one direction is rebuilt.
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
            // The old media is torn down before rebuilding. A forward resume keeps a running iOS
            // broadcast and, on Android, the running capture, so that startShare can reuse them.
            ScreenShareBackgroundExecution.end()
            // Preserve an active iOS ReplayKit broadcast while only the WebRTC/signaling side is torn down, so the
            // forward re-share below reuses it without forcing an app-initiated broadcast stop.
            val preserveIosBroadcast = resumeForwardAfterApproval && shouldPreserveIosBroadcastForSignalingRecovery()
            // Android: keep the capture running across the forward resume as well.
            val preserveAndroidForegroundService = resumeForwardAfterApproval && platformName == "Android"
            webRtcEngine.stopScreenCapture(stopAppInitiatedIosBroadcast = !preserveIosBroadcast && !preserveAndroidForegroundService)
            if (preserveIosBroadcast) {
                println("CLIENT_CONTROLLER: Preserving iOS ReplayKit broadcast while rebuilding forward share after signaling recovery.")
            }
            cleanupPeerConnection()
        }

        // Connected with Idle capture is set before startShare. This lets startShare pass its
        // connected check and stops its "already sharing" guard from skipping the rebuild.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Idle,
                hostVideoTrack = null,
                reverseMirroringRequested = false,
            )
        }

        // A reverse share cannot be rebuilt locally. The host is asked again, with the pending
        // flag raised first so that StopShare echoes are ignored.
        if (resumeReverseAfterApproval) {
            currentShareMode = null
            reverseApprovalPending = true
            scope.launch {
                runCatching {
                    sendMessage(SignalingMessage.RequestReverseShare)
                    startReverseRequestTimeout()
                    println("CLIENT_CONTROLLER: Re-requested reverse share after reconnect")
                }.onFailure { throwable ->
                    println("CLIENT_CONTROLLER: Failed to re-request reverse share: ${throwable.message}")
                    // A failed re-request goes through the normal reverse failure path without
                    // notifying the host, because the send itself failed.
                    handleReverseFailure(
                        throwable.message ?: "Reverse casting could not start in time. Please try again.",
                        notifyHost = false
                    )
                }
            }
        } else if (resumeForwardAfterApproval) {
            // Mode is cleared because startShare sets it again once the new connection exists.
            currentShareMode = null
            startShare()
        }
    }

    /**
     * Ends the attempt after the host refuses it. Recognised refusals (wrong or expired PIN,
     * device removed, "can't connect") show a toast and return to Idle. Any other text becomes an
     * Error state. Example: "Invalid PIN" gives the toast "Please enter correct pin." and Idle.
     */
    internal fun handleConnectionRejected(message: String) {
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        // A blank refusal still produces a readable Error state.
        val rejectedMessage = message.ifBlank { "Host denied the screen share connection request." }
        val blockedToastMessage = connectionRejectedToastMessage(rejectedMessage)
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        ScreenShareBackgroundExecution.end()
        startShareJob?.cancel()
        startShareJob = null
        signalingJob?.cancel()
        signalingJob = null
        incomingJob?.cancel()
        incomingJob = null
        // Client disconnects suspend, so the teardown runs in a coroutine. runCatching makes sure
        // one failed disconnect does not skip the rest.
        scope.launch {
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
                    hostVideoTrack = null,
                    reverseMirroringRequested = false,
                )
            }
            // The toast is shown after the state reset, and only for the recognised refusals.
            blockedToastMessage?.let(::showBlockedCastingToast)
            resumeDiscovery()
        }
    }

    /**
     * Builds the reverse connection once the host approves. The approval is ignored unless a
     * request is pending. While another start job runs, it polls every 50 ms until that job ends,
     * then tries again if the request is still pending.
     */
    internal fun handleReverseShareApproved() {
        if (!reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Ignoring reverse approval because no request is pending")
            return
        }
        if (startShareJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Reverse approval received while another transition is in progress")
            // The new attempt calls this method again, so all guards are checked once more.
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

        // Runs right away in this call up to its first suspension, like startShare.
        startShareJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: reverse approval lock busy")
                return@launch
            }
            try {
                // Cleared first, so the timeout and duplicate approvals no longer act on this
                // request.
                reverseApprovalPending = false
                // StopShare echoes of the forward share stopped below must not end the reverse
                // handoff; clearReverseFallbackState() lowers the flag again.
                ignoreStopShareDuringReverseTransition = true
                // Any scheduled auto-retry is dropped and its counter reset, because the host has
                // approved this attempt.
                clearReverseRequestTimeout()
                resetHostCaptureInterruptedRetry()
                val current = _state.value
                val forwardSharingActive = current.connectionState == ClientConnectionState.Sharing ||
                    current.screenCaptureState == ScreenCaptureState.Capturing
                // Example: a forward share stopped 3 s ago with the state now Connected and Idle.
                // It is treated as restorable even though it is no longer running.
                val stoppedForwardWhileReverseWasPending =
                    current.connectionState == ClientConnectionState.Connected &&
                        current.screenCaptureState == ScreenCaptureState.Idle &&
                        hasRecentForwardShareStopContext()
                // Decides whether handleReverseFailure restarts the forward share when this
                // reverse attempt fails.
                shouldRestoreForwardShareOnReverseBlock =
                    forwardSharingActive || stoppedForwardWhileReverseWasPending
                // The permission saved at stop time is preferred, because stopShare has already
                // nulled grantedPermission.
                permissionBeforeReverseAttempt = if (stoppedForwardWhileReverseWasPending) {
                    permissionBeforeForwardShareStop ?: grantedPermission
                } else {
                    grantedPermission
                }
                // Used once, so a later approval cannot restore the same stopped share again.
                clearForwardShareStopContext()
                println("CLIENT_CONTROLLER: Host approved reverse share, switching mode")

                // Stop our forward capture first so the screen capture is free for the reverse handoff.
                if (forwardSharingActive) {
                    // The capture is stopped only when the forward share is still running, so the
                    // reverse handoff can use the screen capture.
                    println("CLIENT_CONTROLLER: Stopping active forward capture before reverse handoff")
                    ScreenShareBackgroundExecution.end()
                    webRtcEngine.stopScreenCapture()
                }

                // Tear down forward-specific screen capture plumbing, then suppress discovery
                cleanupPeerConnection()
                // The old connection is closed first, so the reverse connection gets a clean ICE
                // buffer.
                suppressDiscovery()

                // While the reverse offer negotiates, the UI shows Connected with reverse
                // mirroring requested.
                _state.update {
                    it.copy(
                        connectionState = ClientConnectionState.Connected,
                        screenCaptureState = ScreenCaptureState.Idle,
                        reverseMirroringRequested = true
                    )
                }

                // Fresh PeerConnection for reverse media
                val pc = webRtcEngine.createPeerConnection(iceServers)
                // The connection and mode are set before the offer, so handleAnswer and the
                // timeouts treat it as reverse.
                peerConnection = pc
                currentShareMode = ShareMode.ReverseFromHost
                observeRemoteTrack(pc)
                observeConnectionLost(pc)
                // REMOTE CONTROL: Pre-create the remote-input DataChannel BEFORE the offer so
                // WebRTC negotiates SCTP in the SDP.
                remoteControlDataChannel = pc.createDataChannel(REMOTE_CONTROL_DATA_CHANNEL_LABEL)
                println("CLIENT_CONTROLLER: Pre-created remote-input data channel for SCTP negotiation")

                localIceJob?.cancel()
                // Any earlier forwarder is cancelled, so only this connection's candidates reach
                // the host.
                localIceJob = scope.launch {
                    ReverseShareIceForwarder(pc, this@DefaultClientController).run()
                }

                val offer = pc.createOffer()
                // Only the copy that is sent gets the REVERSE_CAST_MAX_KBPS cap; the unmodified
                // offer is set locally.
                val reverseOffer = modifySdpForHighQuality(offer, maxKbpsOverride = REVERSE_CAST_MAX_KBPS)
                pc.setLocalDescription(offer)
                sendMessage(SignalingMessage.Offer(reverseOffer))
                // Fires after 15 s unless the state has reached Receiving or the mode has changed.
                startShareNegotiationTimeout(ShareMode.ReverseFromHost)
            } catch (error: Exception) {
                println("CLIENT_CONTROLLER: Failed to switch to reverse mirroring: ${error.message}")
                error.printStackTrace()
                // Any failure while switching is handled as a reverse failure, and the host is
                // notified.
                handleReverseFailure(error.message ?: "Failed to start reverse mirroring.", true)
            } finally {
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }

    /**
     * Applies the host's answer to the current connection and retries any candidates buffered
     * before it. With no connection the answer is dropped. An error that looks like a stale answer
     * is ignored. Any other error fails whichever direction is active.
     */
    internal suspend fun handleAnswer(sdp: SessionDescriptionData) {
        val pc = peerConnection ?: return
        try {
            pc.setRemoteDescription(sdp)
            remoteDescriptionSet = true
            // The flag is set before flushing, so candidates that arrive during the flush go
            // straight to the connection.
            flushPendingRemoteIce(pc)

            // Only the forward timeout is cleared here. The reverse one waits for the Receiving
            // state instead.
            if (currentShareMode == ShareMode.UploadToHost) {
                clearShareNegotiationTimeout()
            }
        } catch (e: Exception) {
            // Stale means the connection is already stable or rejected a remote answer. This is
            // treated as a duplicate, not a failure.
            if (isStaleAnswerError(e)) {
                println("CLIENT_CONTROLLER: Ignoring stale remote answer: ${e.message}")
                return
            }

            println("CLIENT_CONTROLLER: Failed to apply remote answer: ${e.message}")
            // With no mode set, nothing is torn down, and only the capture state shows the error.
            when (currentShareMode) {
                ShareMode.ReverseFromHost -> {
                    handleReverseFailure(
                        message = e.message ?: "Failed to apply reverse casting answer.",
                        notifyHost = true,
                    )
                }

                ShareMode.UploadToHost -> {
                    failForwardShareStart(
                        message = e.message ?: "Failed to apply screen casting answer.",
                        notifyHost = true,
                    )
                }

                null -> {
                    _state.update {
                        it.copy(
                            screenCaptureState = ScreenCaptureState.Error(
                                e.message ?: "Failed to apply remote answer",
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Remote candidates are buffered until the answer has been applied, because adding one before
     * that is not possible.
     */
    internal suspend fun handleRemoteIce(candidate: IceCandidateData) {
        val candidateType = extractCandidateType(candidate)
        println(
            "CLIENT_CONTROLLER: Received remote ICE candidate type=$candidateType " +
                "mid=${candidate.sdpMid} mline=${candidate.sdpMLineIndex}",
        )

        val pc = peerConnection
        // Candidates that arrive before the connection exists are kept too, and flushed once an
        // answer lands on the new connection.
        if (pc == null || !remoteDescriptionSet) {
            println("CLIENT_CONTROLLER: Buffering remote ICE candidate (pc missing or remote description pending)")
            pendingRemoteIce.add(candidate)
            return
        }

        try {
            pc.addIceCandidate(candidate)
            println("CLIENT_CONTROLLER: Applied remote ICE candidate type=$candidateType")
        } catch (e: Exception) {
            println("CLIENT_CONTROLLER: Failed to apply remote ICE candidate type=$candidateType: ${e.message}")
            // A failed add is kept for the next flush instead of being dropped.
            pendingRemoteIce.add(candidate)
        }
    }

    /**
     * Retries the buffered candidates once. Candidates that still fail go back into the buffer for
     * a later flush.
     */
    private suspend fun flushPendingRemoteIce(pc: WebRtcPeerConnection) {
        if (pendingRemoteIce.isEmpty()) return
        // The list is copied and cleared before the loop, so failures re-added during the loop
        // land in a fresh list and the loop never reads a list it is changing.
        val candidates = pendingRemoteIce.toList()
        pendingRemoteIce.clear()
        println("CLIENT_CONTROLLER: Flushing ${candidates.size} buffered remote ICE candidates")
        for (candidate in candidates) {
            try {
                pc.addIceCandidate(candidate)
            } catch (e: Exception) {
                println(
                    "CLIENT_CONTROLLER: Re-buffering remote ICE candidate after add failure " +
                        "(type=${extractCandidateType(candidate)}): ${e.message}",
                )
                pendingRemoteIce.add(candidate)
            }
        }
    }

    private fun extractCandidateType(candidate: IceCandidateData): String {
        val raw = candidate.candidate
        val marker = " typ "
        val start = raw.indexOf(marker)
        // Without the marker, the type is reported as "unknown".
        if (start < 0) return "unknown"
        val valueStart = start + marker.length
        // The value ends at the next space, or at the end of the string when it is the last field.
        val valueEnd = raw.indexOf(' ', valueStart).let { idx -> if (idx < 0) raw.length else idx }
        // Returns "unknown" when the marker is the last thing in the string and no value follows.
        if (valueStart >= valueEnd) return "unknown"
        return raw.substring(valueStart, valueEnd)
    }

    /**
     * Feeds remote video tracks of the given connection into ReverseTrackCollector. Reverse
     * mirroring receives the host's screen this way.
     */
    private fun observeRemoteTrack(pc: WebRtcPeerConnection) {
        // Cancel the old collector so only one connection feeds hostVideoTrack.
        remoteTrackJob?.cancel()
        // Collects until cancelled by the next call or by cleanupPeerConnection.
        remoteTrackJob = scope.launch {
            pc.remoteVideoTracks.collect(ReverseTrackCollector(this@DefaultClientController))
        }
    }

    /**
     * A reported loss only changes the capture state to Error. The connection state is left alone,
     * and nothing is torn down here.
     */
    private fun observeConnectionLost(pc: WebRtcPeerConnection) {
        connectionLostJob?.cancel()
        connectionLostJob = scope.launch {
            // The connection reports only its loss; the negotiation timeouts are cleared by the
            // answer (forward) and the host's track (reverse).
            pc.connectionLost.collect { reason ->
                println("CLIENT_CONTROLLER: Peer connection lost: $reason")
                _state.update {
                    it.copy(
                        screenCaptureState = ScreenCaptureState.Error("Connection lost during share")
                    )
                }
            }
        }
    }

    /**
     * A StopShare from the host is ignored while a reverse request is pending or a reverse handoff
     * is in progress, because the forward share's own stop can echo back during those windows.
     */
    internal fun handleStopShareSignal() {
        if (reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Ignoring StopShare while reverse approval is pending")
            return
        }
        if (ignoreStopShareDuringReverseTransition) {
            println("CLIENT_CONTROLLER: Ignoring StopShare while reverse transition is in progress")
            return
        }
        stopShare()
    }

    /**
     * Always announces "video_quality_request", and adds "video_quality_reduced" when the engine
     * supports that profile. The display size is sent when known, otherwise both dimensions are
     * null. A failure is only logged.
     */
    private fun announceCapabilities() {
        scope.launch {
            try {
                val capabilities = buildList {
                    add("video_quality_request")
                    // The reduced-quality capability depends on the engine, so the host can offer
                    // it only where this client can apply it.
                    if (webRtcEngine.supportsReducedQualityProfile) {
                        add("video_quality_reduced")
                    }
                }
                sendMessage(
                    SignalingMessage.ClientCapabilities(
                        capabilities = capabilities,
                        displayWidthPx = webRtcEngine.localDisplaySizePx?.first,
                        displayHeightPx = webRtcEngine.localDisplaySizePx?.second,
                    ),
                )
            } catch (t: Throwable) {
                println("CLIENT_CONTROLLER: Could not announce capabilities: ${t.message}")
            }
        }
    }

    /**
     * Maps the host's wire name to a profile and applies it in the background. A failure is logged
     * and leaves the current quality as it is.
     */
    internal fun handleVideoQualityRequest(qualityName: String) {
        val requestedProfile = VideoQualityProfile.fromWireName(qualityName)
        println("CLIENT_CONTROLLER: Host requested $qualityName video quality -> $requestedProfile")
        scope.launch {
            runCatching {
                webRtcEngine.setScreenCaptureQuality(requestedProfile)
            }.onFailure { error ->
                println("CLIENT_CONTROLLER: Failed to apply $requestedProfile video quality: ${error.message}")
            }
        }
    }

    /**
     * Ends the session because the host dropped this device, leaving a toast that asks the user
     * to connect again.
     */
    internal fun handleHostDroppedSession() {
        println("CLIENT_CONTROLLER: Host dropped this session — ending it and going home")
        endSession("Lost connection to the panel. Please connect again.")
    }

    /**
     * Handles the host losing its capture. A forward share just stops. A reverse share stops and
     * retries after 1.5 s, at most twice. Example: the counter goes 0→1 and 1→2 with a retry each
     * time, and a third interruption at 2 shows the give-up toast and resets the counter to 0.
     */
    internal fun handleHostCaptureInterruptedSignal() {
        println("CLIENT_CONTROLLER: Received HostCaptureInterrupted from host (retryCount=$hostCaptureInterruptedRetryCount)")
        // Capture whether this interruption landed during the reverse-mirror flow BEFORE we stop.
        val wasInReverseFlow = isReverseFlowActiveOrPending()

        // Always abandon any previously scheduled retry job — the new interrupt supersedes it.
        hostCaptureInterruptedRetryJob?.cancel()
        // A new interruption replaces any retry that is still waiting.
        hostCaptureInterruptedRetryJob = null

        // While the host's approval is still pending and no retry is running, the reverse
        // request timeout is left to handle it.
        if (reverseApprovalPending && hostCaptureInterruptedRetryCount == 0) {
            println("CLIENT_CONTROLLER: HostCaptureInterrupted arrived while reverse approval is pending and no retry is active; deferring to natural timeout")
            return
        }

        // During the handoff the interruption may come from the forward share being stopped, so it
        // is ignored.
        if (ignoreStopShareDuringReverseTransition) {
            println("CLIENT_CONTROLLER: HostCaptureInterrupted arrived during reverse transition; treating as no-op")
            return
        }

        // stopShare clears the reverse flags, which is why the flow was checked before this call.
        stopShare()

        // Forward interruptions never retry, so the counter is reset.
        if (!wasInReverseFlow) {
            // Upload-to-host interruption — no retry logic needed.
            hostCaptureInterruptedRetryCount = 0
            return
        }

        // Reverse-flow interruption. Check retry budget before scheduling.
        if (hostCaptureInterruptedRetryCount >= MAX_HOST_CAPTURE_INTERRUPT_RETRIES) {
            // The counter is reset, so the next interruption starts a fresh cycle of retries.
            println("CLIENT_CONTROLLER: HostCaptureInterrupted retry budget exhausted; showing manual-retry toast")
            hostCaptureInterruptedRetryCount = 0
            showStatusToast("Host screen is unavailable right now. Tap start to try again.")
            return
        }

        // Incremented before the retry is scheduled. handleReverseFailure sends later failures to
        // the auto-retry path based on this value.
        hostCaptureInterruptedRetryCount++
        showStatusToast("Host screen capture was interrupted. Reconnecting…")

        // Kept in a field so that a newer interruption, a reset or an approval can cancel it.
        hostCaptureInterruptedRetryJob = scope.launch {
            delay(HOST_CAPTURE_INTERRUPT_RETRY_DELAY_MS)
            // Check transport is still up before retrying.
            val transportAlive = canSendFailureToHost() && _state.value.connectionState != ClientConnectionState.Idle
            if (!transportAlive) {
                println("CLIENT_CONTROLLER: Skipping HostCaptureInterrupted retry — transport not connected")
                return@launch
            }
            println("CLIENT_CONTROLLER: Auto-retry #${hostCaptureInterruptedRetryCount} for reverse mirroring after host capture interruption")
            startReverseMirroring()
        }
    }

    /**
     * Sorts a signaling error, and the order of checks matters. First comes "host gone", which
     * ends the session. Then come three blocked-casting matches, then the active direction, and
     * then a plain Error capture state. Example: "Reverse screen casting blocked" matches the
     * screen check first, so it stops the forward share instead of failing the reverse one.
     */
    internal fun handleSignalingError(reason: String) {
        println("CLIENT_CONTROLLER: Received signaling error: $reason")
        // Host-gone errors end the whole session instead of only the share.
        if (isHostGoneError(reason)) {
            println("CLIENT_CONTROLLER: Host is gone ($reason) — returning to the home screen")
            handleHostDroppedSession()
            return
        }
        // Blocked forward casting stops the share locally without messaging the host, then shows
        // the fixed toast.
        if (isScreenCastingBlockedError(reason)) {
            stopShare()
            showBlockedCastingToast("Screen casting is blocked for your device. Ask the host to allow casting.")
            return
        }
        // The reverse block is not reported back to the host, because the error came from it.
        if (isReverseCastingBlockedError(reason)) {
            handleReverseFailure(
                message = "Reverse casting is blocked by host. Ask the host to allow reverse casting.",
                notifyHost = false
            )
            return
        }
        if (isMultiDeviceCastDisabledError(reason)) {
            stopShare()
            showBlockedCastingToast("Multiple device cast is disabled by host. Ask the host to enable it.")
            return
        }

        // Other errors fail the direction that is active, reverse first, and never notify the
        // host.
        if (isReverseFlowActiveOrPending()) {
            handleReverseFailure(
                message = reason,
                notifyHost = false
            )
            return
        }

        if (currentShareMode == ShareMode.UploadToHost) {
            failForwardShareStart(
                message = reason,
                notifyHost = false
            )
            return
        }

        // If no share is running, the session stays Connected and only the capture state carries
        // the error.
        _state.update { current ->
            current.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Error(reason)
            )
        }
    }

    /**
     * Closes the reverse connection and returns to Connected and Idle without calling
     * stopScreenCapture, so a local capture keeps running.
     */
    private fun stopReverseAttemptKeepingCapture() {
        startShareJob?.cancel()
        startShareJob = null
        currentShareMode = null
        cleanupPeerConnection()
        _state.update { current ->
            current.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Idle,
                hostVideoTrack = null,
            )
        }
    }

    private fun clearNegotiationTimeouts() {
        clearReverseRequestTimeout()
        clearShareNegotiationTimeout()
    }

    private fun clearReverseRequestTimeout() {
        reverseRequestTimeoutJob?.cancel()
        reverseRequestTimeoutJob = null
    }

    internal fun clearShareNegotiationTimeout() {
        shareNegotiationTimeoutJob?.cancel()
        shareNegotiationTimeoutJob = null
    }

    /**
     * Fires after 12 s, and only acts if the request is still pending. An approval, a failure or
     * clearReverseFallbackState clears the flag first.
     */
    private fun startReverseRequestTimeout() {
        clearReverseRequestTimeout()
        reverseRequestTimeoutJob = scope.launch {
            delay(REVERSE_REQUEST_TIMEOUT_MS)
            // A request that was approved or dropped meanwhile makes the timeout do nothing.
            if (!reverseApprovalPending) return@launch
            println("CLIENT_CONTROLLER: Reverse share approval timed out")
            handleReverseFailure(
                message = "Reverse casting could not start in time. Please try again.",
                notifyHost = true
            )
        }
    }

    /**
     * Fires after 15 s, but stands down when the mode has changed since it was armed. A forward
     * timeout also stands down once the answer is applied, and a reverse one once the state is
     * Receiving.
     */
    private fun startShareNegotiationTimeout(mode: ShareMode) {
        clearShareNegotiationTimeout()
        shareNegotiationTimeoutJob = scope.launch {
            delay(SHARE_NEGOTIATION_TIMEOUT_MS)
            // A share that ended, or was replaced by the other direction, must not be failed by
            // this older timer.
            if (currentShareMode != mode) return@launch
            when (mode) {
                ShareMode.UploadToHost -> {
                    // The answer has arrived, so the forward share counts as started.
                    if (remoteDescriptionSet) return@launch
                    println("CLIENT_CONTROLLER: Forward share negotiation timed out")
                    failForwardShareStart(
                        message = "Screen casting could not start in time. Please try again.",
                        notifyHost = true
                    )
                }
                ShareMode.ReverseFromHost -> {
                    val current = _state.value
                    // The mode is checked again together with Receiving, because a reverse share
                    // is counted as started once media is being received.
                    if (
                        currentShareMode != ShareMode.ReverseFromHost ||
                        current.connectionState == ClientConnectionState.Receiving
                    ) {
                        return@launch
                    }
                    println("CLIENT_CONTROLLER: Reverse share negotiation timed out")
                    handleReverseFailure(
                        message = "Reverse casting could not start in time. Please try again.",
                        notifyHost = true
                    )
                }
            }
        }
    }

    /**
     * Status messages share the blocked-casting toast slot, so a new message replaces the one
     * shown.
     */
    private fun showStatusToast(message: String) {
        // Delegate to the same status/error toast channel.
        showBlockedCastingToast(message)
    }

    /**
     * Tells the host that the forward share failed, then sends StopShare. Nothing is sent while
     * the active transport is disconnected, and each send's failure is ignored separately.
     */
    private suspend fun notifyHostForwardFailure(
        errorMessage: String,
    ) {
        if (!canSendFailureToHost()) return
        runCatching { sendMessage(SignalingMessage.Error(errorMessage)) }
        runCatching { sendMessage(SignalingMessage.StopShare) }
    }

    /**
     * Same as the forward variant, but ends with CancelReverseShare instead of StopShare.
     */
    private suspend fun notifyHostReverseFailure(
        errorMessage: String,
    ) {
        if (!canSendFailureToHost()) return
        runCatching { sendMessage(SignalingMessage.Error(errorMessage)) }
        runCatching { sendMessage(SignalingMessage.CancelReverseShare) }
    }

    /**
     * Whether the active signaling client (remote or local) is connected, so a failure can be
     * reported to the host.
     */
    private fun canSendFailureToHost(): Boolean =
        if (isUsingRemote) {
            remoteSignalingClient
                ?.state
                ?.value is RemoteSignalingClient.ConnectionState.Connected
        } else {
            signalingClient?.state?.value is SignalingClient.ConnectionState.Connected
        }

    /**
     * True while a reverse request is pending, the mode is reverse, media is being received, or a
     * reverse share is marked as requested.
     */
    private fun isReverseFlowActiveOrPending(): Boolean {
        val currentState = _state.value
        return reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            currentState.connectionState == ClientConnectionState.Receiving ||
            currentState.reverseMirroringRequested
    }

    /**
     * Adds a TURN hint to timeout messages over the relay connection when no TURN server is
     * configured. Example: "Screen casting could not start in time. Please try again." over the
     * relay without TURN gets " Different-network casting needs a TURN relay in ICE servers."
     * appended. Any other text, a direct connection, or a TURN setup leaves the message unchanged.
     */
    private fun enrichRemoteTimeoutMessageIfNeeded(
        message: String,
        mode: ShareMode,
    ): String {
        // A blank message becomes the timeout text for the given direction, so it also qualifies
        // for the hint.
        val normalized = message.trim().ifBlank {
            if (mode == ShareMode.ReverseFromHost) {
                "Reverse casting could not start in time. Please try again."
            } else {
                "Screen casting could not start in time. Please try again."
            }
        }
        val isTimeoutMessage =
            normalized.equals("Screen casting could not start in time. Please try again.", ignoreCase = true) ||
                normalized.equals("Reverse casting could not start in time. Please try again.", ignoreCase = true)
        // Only the two exact timeout texts count, compared case-insensitively after trimming.
        if (!isTimeoutMessage) return normalized
        if (!isUsingRemote) return normalized
        if (IceServerConfigDefaults.hasTurnServer(iceServers)) return normalized

        val base = if (mode == ShareMode.ReverseFromHost) {
            "Reverse casting could not start in time. Please try again."
        } else {
            "Screen casting could not start in time. Please try again."
        }
        // The base text is rebuilt from the direction, so the hint always follows the standard
        // wording.
        return "$base Different-network casting needs a TURN relay in ICE servers."
    }

    /**
     * The state to return to after a failed start. Idle, Connecting and Error are kept as they
     * are. Anything else, including Sharing, Receiving and Discovering, becomes Connected.
     */
    private fun currentConnectionStateAfterFailedStart(): ClientConnectionState {
        val connectionState = _state.value.connectionState
        return when {
            connectionState == ClientConnectionState.Idle -> ClientConnectionState.Idle
            connectionState == ClientConnectionState.Connecting -> ClientConnectionState.Connecting
            connectionState is ClientConnectionState.Error -> connectionState
            else -> ClientConnectionState.Connected
        }
    }

    /**
     * Rolls back a start the user abandoned in the picker. There is no toast, and the host gets
     * only a StopShare, and only while the transport is connected.
     */
    private fun abandonForwardShareStart() {
        clearShareNegotiationTimeout()
        ScreenShareBackgroundExecution.end()
        webRtcEngine.stopScreenCapture()
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        cleanupPeerConnection()
        _state.update {
            it.copy(
                connectionState = currentConnectionStateAfterFailedStart(),
                screenCaptureState = ScreenCaptureState.Idle,
            )
        }
        scope.launch {
            if (!canSendFailureToHost()) return@launch
            runCatching { sendMessage(SignalingMessage.StopShare) }
        }
    }

    /**
     * Rolls back a failed forward start and shows a toast with the enriched message. When
     * notifyHost is set, the host also gets Error and StopShare.
     */
    private fun failForwardShareStart(message: String, notifyHost: Boolean) {
        val msg = enrichRemoteTimeoutMessageIfNeeded(
            message.ifBlank { "Screen casting could not start in time. Please try again." },
            ShareMode.UploadToHost,
        )
        // Cleared before teardown, so the timer cannot call this method a second time.
        clearShareNegotiationTimeout()
        ScreenShareBackgroundExecution.end()
        webRtcEngine.stopScreenCapture()
        currentShareMode = null
        clearReverseFallbackState()
        clearForwardShareStopContext()
        cleanupPeerConnection()
        _state.update {
            it.copy(
                connectionState = currentConnectionStateAfterFailedStart(),
                screenCaptureState = ScreenCaptureState.Idle,
                reverseMirroringRequested = false,
            )
        }
        showStatusToast(msg)
        if (notifyHost) {
            scope.launch { notifyHostForwardFailure(msg) }
        }
    }

    /**
     * Fails a reverse attempt. If an auto-retry cycle is running, the counter decides: at 1 it
     * retries again, at 2 or more it gives up. Otherwise the reverse connection is closed, a
     * running forward share is kept, and a forward share that the handoff stopped is restarted.
     */
    private fun handleReverseFailure(message: String, notifyHost: Boolean) {
        // Auto-retry path for host-side interruptions.
        if (hostCaptureInterruptedRetryCount == 1) {
            // A counter of 1 means the first interruption retry failed, so one more retry is
            // scheduled.
            handleAutoRetryReverseFailure(notifyHost = notifyHost, giveUp = false)
            return
        }

        if (hostCaptureInterruptedRetryCount >= MAX_HOST_CAPTURE_INTERRUPT_RETRIES) {
            handleAutoRetryReverseFailure(notifyHost = notifyHost, giveUp = true)
            return
        }

        // Reverse wording is used, with the TURN hint added where it applies.
        val msg = enrichRemoteTimeoutMessageIfNeeded(
            message.ifBlank { "Reverse casting could not start in time. Please try again." },
            ShareMode.ReverseFromHost,
        )
        val currentState = _state.value
        val forwardShareActiveNow = currentState.connectionState == ClientConnectionState.Sharing ||
            currentState.screenCaptureState == ScreenCaptureState.Capturing
        // reverseFlowStarted covers a connection already built for reverse. A request that was
        // never approved leaves it false.
        val reverseFlowStarted =
            currentShareMode == ShareMode.ReverseFromHost ||
                currentState.connectionState == ClientConnectionState.Receiving ||
                currentState.reverseMirroringRequested

        // Both fields are read before clearReverseFallbackState below wipes them.
        val shouldRestoreForwardShare = shouldRestoreForwardShareOnReverseBlock
        val savedPermission = permissionBeforeReverseAttempt
        // Example: approval arrived during a forward share, and the handoff stopped that share.
        // shouldRestore is true and the forward share is not running now, so the forward share is
        // reconnected.
        val needsForwardReconnect = shouldRestoreForwardShare && !forwardShareActiveNow

        clearNegotiationTimeouts()
        // An approved attempt has its connection closed while the capture is kept. An unapproved
        // request only changes the flags and the state.
        if (reverseFlowStarted) {
            stopReverseAttemptKeepingCapture()
        } else {
            // A forward share that is still running keeps its mode and state, and only the reverse
            // request flag is dropped.
            if (!forwardShareActiveNow) {
                currentShareMode = null
            }
            _state.update {
                if (forwardShareActiveNow) {
                    it.copy(
                        reverseMirroringRequested = false,
                    )
                } else {
                    it.copy(
                        connectionState = currentConnectionStateAfterFailedStart(),
                        screenCaptureState = ScreenCaptureState.Idle,
                        reverseMirroringRequested = false,
                    )
                }
            }
        }
        clearReverseFallbackState()
        showStatusToast(msg)
        if (notifyHost) {
            scope.launch { notifyHostReverseFailure(msg) }
        }
        // Restarted last, after the state reset, so its Connected check passes.
        if (needsForwardReconnect) {
            restoreForwardShareAfterReverseBlocked(savedPermission)
        }
    }

    /**
     * Auto-retry path: tears down the current reverse attempt and, after a brief delay,
     * re-triggers the reverse flow. On final give-up surfaces a viewer-side toast and
     * resets the retry counter so the next host interruption starts the retry cycle fresh.
     *
     * Must only be called when hostCaptureInterruptedRetryCount is at least 1.
     */
    private fun handleAutoRetryReverseFailure(notifyHost: Boolean, giveUp: Boolean) {
        // Both timeouts are cleared, so the attempt being retried cannot fail again on its own.
        clearNegotiationTimeouts()
        // Only a live or pending reverse attempt has a connection to close. Otherwise only the
        // requested flag is reset.
        if (isReverseFlowActiveOrPending()) {
            // Stop the reverse attempt but keep the local capture for the retry.
            stopReverseAttemptKeepingCapture()
        } else {
            // No reverse session is active; only reset the pending request state.
            _state.update {
                it.copy(
                    reverseMirroringRequested = false,
                )
            }
        }
        clearReverseFallbackState()

        if (notifyHost) {
            scope.launch {
                notifyHostReverseFailure("Reverse casting could not start in time. Please try again.")
            }
        }

        // Any pending retry is replaced, so at most one retry job exists.
        hostCaptureInterruptedRetryJob?.cancel()
        hostCaptureInterruptedRetryJob = null

        // At the give-up point the counter is reset, so the next interruption starts counting
        // again from zero.
        if (giveUp) {
            println("CLIENT_CONTROLLER: Auto-retry budget exhausted after $hostCaptureInterruptedRetryCount attempt(s); showing give-up toast")
            hostCaptureInterruptedRetryCount = 0
            showStatusToast("Host screen is unavailable right now. Tap start to try again.")
            return
        }

        // 1 becomes 2 here, so the next failure reaches the give-up branch.
        hostCaptureInterruptedRetryCount += 1
        showStatusToast("Host screen capture was interrupted. Reconnecting…")
        hostCaptureInterruptedRetryJob = scope.launch {
            delay(HOST_CAPTURE_INTERRUPT_RETRY_DELAY_MS)
            // A dropped transport cancels the retry, and the counter stays as it is.
            if (!canSendFailureToHost()) {
                println("CLIENT_CONTROLLER: Skipping auto-retry continuation — transport not connected")
                return@launch
            }
            println("CLIENT_CONTROLLER: Auto-retry continuation #$hostCaptureInterruptedRetryCount for reverse mirroring")
            startReverseMirroring()
        }
    }

    /** Cancels any pending auto-retry and resets the retry counter. */
    private fun resetHostCaptureInterruptedRetry() {
        // Cancels the pending retry and zeroes the counter. Called when the user stops a share or
        // the host approves a reverse share.
        hostCaptureInterruptedRetryJob?.cancel()
        hostCaptureInterruptedRetryJob = null
        hostCaptureInterruptedRetryCount = 0
    }

    /**
     * Restarts the forward share after a failed reverse attempt. It waits up to 10 × 50 ms = 500
     * ms for a start that is already running. It goes on only while Connected, puts the saved
     * permission back, and calls startShare up to 4 times, 120 ms apart. It stops early once the
     * share is up, a start is still running, or the state leaves Connected.
     */
    private fun restoreForwardShareAfterReverseBlocked(permissionSnapshot: ScreenCapturePermissionData?) {
        scope.launch {
            // Give start-share request path priority if it is already running.
            var waitTicks = 0
            // Waits while a start holds the job slot or the mutex, because startShare would
            // otherwise drop this call as a duplicate.
            while ((startShareJob?.isActive == true || startShareMutex.isLocked) && waitTicks < REVERSE_RESTORE_WAIT_TICKS) {
                delay(REVERSE_RESTORE_WAIT_TICK_MS)
                waitTicks += 1
            }

            // Verify peer is still actively connected for reconnect attempts.
            if (_state.value.connectionState != ClientConnectionState.Connected) {
                // A session that ended or moved on during the wait is not restarted.
                return@launch
            }

            // The saved permission is applied to both the cache and the engine, so startShare can
            // capture without asking again.
            if (permissionSnapshot != null) {
                grantedPermission = permissionSnapshot
                webRtcEngine.setScreenCapturePermission(permissionSnapshot)
            }

            repeat(REVERSE_RESTORE_START_ATTEMPTS) {
                startShare()
                delay(REVERSE_RESTORE_START_RETRY_MS)

                val refreshedState = _state.value
                val isForwardShareRestored =
                    refreshedState.connectionState == ClientConnectionState.Sharing ||
                        refreshedState.screenCaptureState == ScreenCaptureState.Capturing
                // A start that is still running counts as success, so it is not interrupted by
                // another call.
                if (isForwardShareRestored || startShareJob?.isActive == true) {
                    return@launch
                }

                if (refreshedState.connectionState != ClientConnectionState.Connected) {
                    return@launch
                }
            }
        }
    }

    /**
     * Resets all reverse handoff and fallback state, including the pending request and the
     * StopShare-ignore window, and cancels the request timeout.
     */
    internal fun clearReverseFallbackState() {
        clearReverseRequestTimeout()
        shouldRestoreForwardShareOnReverseBlock = false
        permissionBeforeReverseAttempt = null
        ignoreStopShareDuringReverseTransition = false
        reverseApprovalPending = false
    }

    /**
     * Records when a forward share stopped and which permission it used.
     */
    private fun markForwardShareStopContext(permissionSnapshot: ScreenCapturePermissionData?) {
        forwardShareStoppedAtMs = currentTimeMillis()
        permissionBeforeForwardShareStop = permissionSnapshot
    }

    private fun clearForwardShareStopContext() {
        forwardShareStoppedAtMs = 0
        permissionBeforeForwardShareStop = null
    }

    /**
     * True only within 5 s of a recorded stop. Example: stop at 10000, now 14000 gives 4000, which
     * is true. At 15001 it is false. A negative elapsed time also gives false, and 0 means no stop
     * was recorded.
     */
    private fun hasRecentForwardShareStopContext(): Boolean {
        val stoppedAtMs = forwardShareStoppedAtMs
        if (stoppedAtMs <= 0L) return false
        val elapsedMs = currentTimeMillis() - stoppedAtMs
        return elapsedMs in 0..REVERSE_RESTORE_CONTEXT_WINDOW_MS
    }

    /**
     * Shows the message for 4 s. A new toast cancels the previous clear job, so each message gets
     * its full time.
     */
    private fun showBlockedCastingToast(message: String) {
        blockedToastClearJob?.cancel()
        _state.update {
            it.copy(blockedToastMessage = message)
        }
        blockedToastClearJob = scope.launch {
            delay(BLOCKED_TOAST_DURATION_MS)
            // Only clears the message it set. A different message already shown is left in place.
            _state.update { current ->
                if (current.blockedToastMessage == message) {
                    current.copy(blockedToastMessage = null)
                } else {
                    current
                }
            }
        }
    }

    /**
     * Called when signaling drops mid-session. It tears the media down but remembers the direction
     * to resume: reverse is marked as a pending approval, forward as mode UploadToHost.
     * handleConnectionApproved checks exactly these values. If nothing was active, nothing is
     * marked.
     */
    private fun prepareSessionForTransportRecovery() {
        val stateSnapshot = _state.value
        // Taken from the state before teardown, so the control session created after recovery can
        // start as Active again.
        resumeScreenControlOnce = stateSnapshot.hostScreenControl == HostScreenControlState.Active

        val wasForwardShareActive = currentShareMode == ShareMode.UploadToHost ||
            stateSnapshot.connectionState == ClientConnectionState.Sharing ||
            stateSnapshot.screenCaptureState == ScreenCaptureState.Capturing
        val wasReverseRequestActive = reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            stateSnapshot.connectionState == ClientConnectionState.Receiving ||
            stateSnapshot.reverseMirroringRequested

        // With nothing to resume, the recovery flag is cleared and the media is left alone.
        if (!wasForwardShareActive && !wasReverseRequestActive) {
            awaitingTransportSessionResume = false
            return
        }

        awaitingTransportSessionResume = true
        println(
            "CLIENT_CONTROLLER: Preparing interrupted session for signaling recovery " +
                "(forward=$wasForwardShareActive reverse=$wasReverseRequestActive)"
        )

        clearNegotiationTimeouts()
        // With both directions active, the forward share is saved as restorable in case the
        // re-requested reverse share fails.
        if (wasForwardShareActive && wasReverseRequestActive) {
            shouldRestoreForwardShareOnReverseBlock = true
            permissionBeforeReverseAttempt = grantedPermission
        }
        ScreenShareBackgroundExecution.end()
        // A forward share on iOS keeps its broadcast, and on Android its capture service. Passing
        // false to stopScreenCapture keeps them running for the re-share.
        val shouldPreserveIosBroadcast = wasForwardShareActive &&
            shouldPreserveIosBroadcastForSignalingRecovery()
        val shouldPreserveAndroidForegroundService = wasForwardShareActive &&
            getPlatformName() == "Android"
        val stopForegroundService =
            !(shouldPreserveIosBroadcast || shouldPreserveAndroidForegroundService)
        webRtcEngine.stopScreenCapture(stopForegroundService)
        if (shouldPreserveIosBroadcast) {
            println("CLIENT_CONTROLLER: Preserving iOS ReplayKit broadcast during signaling transport recovery teardown.")
        }
        if (shouldPreserveAndroidForegroundService) {
            println("CLIENT_CONTROLLER: Preserving Android foreground service during signaling transport recovery to avoid mAllowStartForeground restriction.")
        }
        cleanupPeerConnection()

        // Reverse wins: a pending approval is resumed, not the forward mode.
        // handleConnectionApproved makes the same choice.
        currentShareMode = if (wasReverseRequestActive) {
            null
        } else if (wasForwardShareActive) {
            ShareMode.UploadToHost
        } else {
            null
        }
        reverseApprovalPending = wasReverseRequestActive

        // Connecting marks the session as recovering until the host approves again.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                reverseMirroringRequested = false
            )
        }
    }


    /**
     * Matches the exact blocked text, any message with "screen", "cast" and "block", or one with
     * "screen share" and "denied". Example: "Screen share denied by host" matches.
     */
    private fun isScreenCastingBlockedError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Screen casting is blocked for your device. Ask the host to allow casting.".lowercase()
        return normalized == canonical ||
            (normalized.contains("screen") && normalized.contains("cast") && normalized.contains("block")) ||
            (normalized.contains("screen share") && normalized.contains("denied"))
    }

    /**
     * Needs "reverse", plus "cast" or "mirror", plus "block" or "deny". Example: "reverse
     * mirroring blocked" matches, but "reverse casting denied" does not, because "denied" does not
     * contain "deny".
     */
    private fun isReverseCastingBlockedError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Reverse casting is blocked by host. Ask the host to allow reverse casting.".lowercase()
        return normalized == canonical ||
            (normalized.contains("reverse") &&
                (normalized.contains("cast") || normalized.contains("mirror")) &&
                (normalized.contains("block") || normalized.contains("deny")))
    }

    /**
     * Needs "multi", "cast", and "disable" or "block". Example: "Multi-device casting disabled"
     * matches.
     */
    private fun isMultiDeviceCastDisabledError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Multiple device cast is disabled by host. Ask the host to enable it.".lowercase()
        return normalized == canonical ||
            (normalized.contains("multi") &&
                normalized.contains("cast") &&
                (normalized.contains("disable") || normalized.contains("block")))
    }

    /**
     * True when the text mentions "pin" together with invalid, incorrect, wrong or expired.
     * Example: "PIN expired" gives true, while "Invalid code" gives false because it never
     * mentions "pin".
     */
    internal fun isIncorrectPinError(message: String): Boolean {
        val normalized = message.trim().lowercase()
        if (normalized.isBlank() || !normalized.contains("pin")) return false
        val mentionsInvalid = normalized.contains("invalid") || normalized.contains("incorrect") || normalized.contains("wrong")
        val mentionsExpired = normalized.contains("expired")
        return mentionsInvalid || mentionsExpired
    }

    /**
     * Exact match after trimming, ignoring case. Text that only contains the phrase does not
     * match.
     */
    private fun isConnectionLimitRejected(message: String): Boolean =
        message.trim().equals("can't connect", ignoreCase = true)

    private fun isClientRemovedByHostRejection(message: String): Boolean =
        message.trim().equals("Host removed this device from connection.", ignoreCase = true)

    /**
     * Maps a refusal to its toast text. null means an unrecognised refusal, which
     * handleConnectionRejected turns into an Error state with no toast.
     */
    private fun connectionRejectedToastMessage(message: String): String? = when {
        isIncorrectPinError(message) -> "Please enter correct pin."
        isClientRemovedByHostRejection(message) -> "Host removed this device from connection."
        isConnectionLimitRejected(message) -> "can't connect"
        else -> null
    }

    /**
     * Recognised refusals return to Idle, so only unknown ones leave an error on screen.
     */
    private fun connectionRejectedState(message: String): ClientConnectionState =
        if (connectionRejectedToastMessage(message) != null) {
            ClientConnectionState.Idle
        } else {
            ClientConnectionState.Error(message)
        }

    /**
     * Uses the saved client name first. Next comes the platform's saved device name passed through
     * clamp, if it is not blank, and last the platform name passed through clamp.
     */
    private fun resolveClientName(): String {
        return ClientDeviceName.saved
            ?: getSavedDeviceName()?.let(ClientDeviceName::clamp)?.takeIf { it.isNotBlank() }
            ?: ClientDeviceName.clamp(getPlatformName())
    }

    /**
     * Treats "wrong state" with "stable", or a failed remote-answer set, as a duplicate answer. A
     * message that is null or blank never matches.
     */
    private fun isStaleAnswerError(error: Exception): Boolean {
        val message = error.message?.lowercase().orEmpty()
        if (message.isBlank()) return false
        return (message.contains("wrong state") && message.contains("stable")) ||
            message.contains("failed to set remote answer sdp")
    }

    /**
     * Passes the platform name and this controller's log tag. maxKbpsOverride is used only by the
     * reverse offer.
     */
    private fun modifySdpForHighQuality(
        sdp: SessionDescriptionData,
        maxKbpsOverride: Int? = null
    ): SessionDescriptionData {
        return applyHighQualityVideoSdpHints(
            sdp,
            getPlatformName(),
            "CLIENT_CONTROLLER",
            maxKbpsOverride
        )
    }

    /**
     * Logs the message type, then sends on the active transport. A send failure propagates to the
     * caller.
     */
    internal suspend fun sendMessage(message: SignalingMessage) {
        println("CLIENT_CONTROLLER: Sending signaling message ${message::class.simpleName}")
        sendOverTransport(message)
    }

    /**
     * Skips the log line that sendMessage prints.
     */
    internal suspend fun sendDiagnosticQuietly(line: String) {
        sendOverTransport(SignalingMessage.DiagnosticLog(line))
    }

    /** Passes a receive-pipeline diagnostic line on to the host; a failed send is dropped. */
    private fun handleRemoteLogLine(line: String) {
        // The diagnostics callback is not a suspend function, so each line is sent from its own
        // coroutine.
        scope.launch {
            DiagnosticLineSender(this@DefaultClientController, line).execute()
        }
    }

    /** Passes an audio-capture diagnostic on to the host; a failed send is dropped. */
    private suspend fun logAudioDiagnostic(text: String) {
        sendDiagnosticLog(this, text)
    }

    /** Forward message on the active transport (direct or remote signaling). */
    private suspend fun sendOverTransport(message: SignalingMessage) {
        // Nothing is sent, and nothing is reported, when the chosen client is null.
        if (isUsingRemote) {
            remoteSignalingClient?.send(message)
        } else {
            signalingClient?.send(message)
        }
    }

    /**
     * cancelJob = false resets the attempt counter and drops the job reference without cancelling
     * the job, which lets code running inside that job call it.
     */
    internal fun clearSignalingTransportRecovery(cancelJob: Boolean = true) {
        if (cancelJob) {
            signalingTransportRecoveryJob?.cancel()
        }
        signalingTransportRecoveryJob = null
        signalingTransportRecoveryAttempts = 0
    }

    /**
     * Returns `true` when the drop was handled here (ignored, recovery scheduled or already in progress).
     * Returns `false` when there is no active session worth recovering.
     */
    internal fun handleSignalingTransportDrop(
        reason: String,
        reconnect: suspend () -> Unit,
        isCurrentTransport: () -> Boolean,
        isTransportConnected: () -> Boolean,
        fallbackState: ClientConnectionState,
        isHostAppGone: () -> Boolean = { false },
        maxAttempts: Int = SIGNALING_TRANSPORT_RECOVERY_MAX_ATTEMPTS,
        onGiveUp: (() -> Unit)? = null,
    ): Boolean {
        // A drop from a transport that has since been replaced is treated as handled and does
        // nothing.
        if (!isCurrentTransport()) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop from stale transport")
            return true
        }
        // After a deliberate disconnect, drops are expected and are not recovered.
        if (manualDisconnectRequested) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop because disconnect was requested")
            return true
        }
        // false tells the caller that no session is worth recovering, so the caller decides what
        // follows.
        if (!hasRecoverableActiveSession()) {
            println("CLIENT_CONTROLLER: No active share session to recover after signaling drop")
            return false
        }
        // A second drop during recovery is ignored, so only one reconnect loop runs.
        if (signalingTransportRecoveryJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Signaling transport recovery already in progress")
            return true
        }

        // Join timeouts are stopped so they cannot end the session while it reconnects.
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        // The interrupted share is saved before reconnecting, so the approval after reconnect can
        // rebuild it.
        prepareSessionForTransportRecovery()

        // The loop backs off 750 ms doubling to 4 s; on giving up it runs onGiveUp, or else ends
        // the share in fallbackState.
        signalingTransportRecoveryJob = scope.launch {
            SignalingTransportDropRecovery(
                isCurrentTransport = isCurrentTransport,
                controller = this@DefaultClientController,
                maxAttempts = maxAttempts,
                reason = reason,
                isTransportConnected = isTransportConnected,
                isHostAppGone = isHostAppGone,
                onGiveUp = onGiveUp,
                fallbackState = fallbackState,
                reconnect = reconnect,
            ).run()
        }
        return true
    }

    /**
     * Ends the session when the current LAN signaling transport drops mid-session, without
     * reconnecting. Returns false only when there is no active session to end.
     */
    internal fun endSessionForLostLanHost(failedSignaling: SignalingClient): Boolean {
        // Only the current direct client counts. Relay drops and old clients are treated as
        // handled and ignored.
        if (signalingClient !== failedSignaling || isUsingRemote) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop from stale transport")
            return true
        }
        if (manualDisconnectRequested) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop because disconnect was requested")
            return true
        }
        // Without an active session there is nothing to end, and the caller handles the drop.
        if (!hasRecoverableActiveSession()) return false

        println("CLIENT_CONTROLLER: Lost the panel mid-session — ending it without reconnecting")
        // Any recovery in progress is stopped, because this path never reconnects.
        clearSignalingTransportRecovery()
        stopShareForConnectionLoss(ClientConnectionState.Idle)
        // Nulled before the background disconnect, so later messages are not sent to the failed
        // client.
        signalingClient = null
        scope.launch {
            // NonCancellable lets the goodbye and the disconnect finish even if the launching
            // coroutine is cancelled.
            withContext(NonCancellable) {
                runCatching { failedSignaling.sendClientDisconnecting(reason = "connection_lost") }
                runCatching { failedSignaling.disconnect() }
            }
        }
        // The toast tells the user to reconnect by hand, because no automatic attempt follows.
        showBlockedCastingToast("Lost connection to the panel. Please connect again.")
        // Scan again right away so the user can reconnect.
        resumeDiscovery()
        return true
    }

    /** Exponential backoff: 750 ms, doubling per attempt, capped at 4 s. */
    internal fun signalingTransportRetryDelayMs(attempt: Int): Long {
        // Attempt 0 or a negative attempt is treated as attempt 1.
        val shift = (attempt - 1).coerceAtLeast(0)
        // 750 ms times 2^(attempt−1). Example: attempt 1 gives 750 ms, 2 gives 1500 ms, 3 gives
        // 3000 ms, 4 gives 6000 ms.
        val exponential = SIGNALING_TRANSPORT_RECOVERY_BASE_DELAY_MS * (1L shl shift)
        // The cap makes attempt 4 and later wait 4000 ms.
        return exponential.coerceAtMost(SIGNALING_TRANSPORT_RECOVERY_MAX_DELAY_MS)
    }

    /**
     * True for any connection, mode or pending request, and for a plain Connected session too, so
     * an approved session with no share is also recovered.
     */
    internal fun hasRecoverableActiveSession(): Boolean {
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

    /**
     * True only on iOS, and only while a forward share is running or set up.
     */
    private fun shouldPreserveIosBroadcastForSignalingRecovery(): Boolean {
        if (!platformName.startsWith("iOS")) return false
        val current = _state.value
        return currentShareMode == ShareMode.UploadToHost ||
            current.connectionState == ClientConnectionState.Sharing ||
            current.screenCaptureState == ScreenCaptureState.Capturing
    }

    /** Stops discovery while connected; [resumeDiscovery] brings it back. */
    private fun suppressDiscovery() {
        // Repeated calls do nothing, so discovery is stopped only once per connection.
        if (discoverySuppressedForConnection) return
        discoverySuppressedForConnection = true
        discoveryRefreshJob?.cancel()
        discoveryRefreshJob = null
        _state.update {
            it.copy(isDiscoveryRefreshing = false)
        }
        discoveryJob?.cancel()
        discoveryJob = null
        // stopDiscovery suspends, so it runs in the background.
        scope.launch {
            discoveryService.stopDiscovery()
        }
    }

    /**
     * Re-enables discovery after [suppressDiscovery], unless a share, reverse mirroring or
     * screen capture is still active.
     */
    internal fun resumeDiscovery() {
        val current = _state.value
        // Discovery stays off while any share, reverse request or capture is still active.
        val active =
            current.connectionState == ClientConnectionState.Sharing ||
                current.connectionState == ClientConnectionState.Receiving ||
                current.reverseMirroringRequested ||
                current.screenCaptureState == ScreenCaptureState.Capturing
        if (active) return
        // Only lifts a suppression that is in place, so an unsuppressed loop is not started twice.
        if (!discoverySuppressedForConnection) return

        discoverySuppressedForConnection = false
        startDiscoveryLoopIfNeeded()
    }

    /**
     * Starts at most one discovery loop, and never while suppressed. Each host list goes to
     * HostListCollector. A refresh starts when hosts first appear or no refresh is running, and an
     * empty list cancels the refresh.
     */
    private fun startDiscoveryLoopIfNeeded() {
        if (discoverySuppressedForConnection) return
        if (discoveryJob != null) return

        // The Job is kept so that stop and suppressDiscovery can cancel the loop, and the null
        // check above prevents a second loop.
        discoveryJob = scope.launch {
            // The scan is started before collecting, so the first hosts found are not missed.
            discoveryService.startDiscovery()
            discoveryService.hosts.collect { hosts ->
                val hadHosts = _state.value.discoveredHosts.isNotEmpty()
                // hadHosts was read before this call, so it reflects the list as it was before
                // these hosts.
                HostListCollector(this@DefaultClientController).emit(hosts)
                // Example: the list goes from empty to two hosts, and a refresh starts. Later
                // updates start one only when no refresh is running.
                if (hosts.isNotEmpty() && (!hadHosts || discoveryRefreshJob == null)) {
                    startDiscoveryRefresh()
                } else if (hosts.isEmpty()) {
                    // An empty list stops any refresh, so no restart runs with nothing listed.
                    discoveryRefreshJob?.cancel()
                    discoveryRefreshJob = null
                }
            }
        }
    }

    /**
     * Makes sure discovery is still listening while hosts are listed (starting it again is a
     * no-op while it listens); the collector above stops this once the list empties.
     */
    private fun startDiscoveryRefresh() {
        discoveryRefreshJob = scope.launch {
            runCatching { discoveryService.startDiscovery() }
                .onFailure { error -> println("CLIENT_CONTROLLER: Discovery refresh failed: ${error.message}") }
            // The slot is freed once the restart returns, so the next non-empty list can start
            // another refresh.
            discoveryRefreshJob = null
        }
    }

    /** Moves to Connecting unless the host has already approved the session. */
    internal fun moveToConnectingUnlessSessionApproved() {
        // The check and the change happen in the same update, so an approval that lands
        // concurrently is not overwritten by Connecting.
        _state.update { current ->
            val hasHostApproval =
                current.connectionState == ClientConnectionState.Connected ||
                    current.connectionState == ClientConnectionState.Sharing ||
                    current.connectionState == ClientConnectionState.Receiving
            if (hasHostApproval) current else current.copy(connectionState = ClientConnectionState.Connecting)
        }
    }

    /**
     * Releases everything tied to one peer connection. The next connection then starts with an
     * empty ICE buffer and remoteDescriptionSet false, and no collector of the old one can write
     * to the state.
     */
    private fun cleanupPeerConnection() {
        // Remote-control flags are cleared before the channel closes, so the UI never shows
        // control active without a channel.
        cleanupRemoteControlChannel()
        // The channel belongs to the connection closed below, so it goes with it.
        remoteControlDataChannel?.close()
        remoteControlDataChannel = null
        hostScreenControl?.close()
        hostScreenControl = null
        // The collectors are cancelled before the connection closes, so they stop feeding the
        // state for the old connection.
        localIceJob?.cancel()
        localIceJob = null
        remoteTrackJob?.cancel()
        remoteTrackJob = null
        connectionLostJob?.cancel()
        connectionLostJob = null
        // A failure while stopping audio is ignored, so the connection is still closed.
        runCatching { webRtcEngine.stopAudioCapture() }
        peerConnection?.close()
        peerConnection = null
        // Buffered candidates belong to the old connection and would not fit the next offer.
        pendingRemoteIce.clear()
        remoteDescriptionSet = false
    }

    /** Watches for the screen capture being ended from outside the app (platform system UI). */
    private fun startExternalCaptureEndWatch() {
        // Any earlier watch is cancelled, so only one watch runs at a time.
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

    /** The capture was ended outside the app: the share stops as if the user had stopped it. */
    private fun onScreenCaptureEndedExternally() {
        println("CLIENT_CONTROLLER: Screen capture ended outside the app, stopping the share")
        // Uses stopMirroring, not stopShare, so the host is told and the forward stop context is
        // recorded.
        stopMirroring()
    }

    /** Forward rotation to the host only during active screen casting. */
    private fun startDisplayRotationForwarding() {
        displayRotationJob?.cancel()
        // Runs until cancelled by the next call.
        displayRotationJob = scope.launch {
            webRtcEngine.captureDisplayRotation.collect { rotation ->
                if (!rotation.isLandscape || signalingClient?.isConnected() != true) return@collect
                // Rotations outside a running capture are dropped. Only the direct client is
                // checked, so a relay connection never forwards them.
                if (_state.value.screenCaptureState != ScreenCaptureState.Capturing) return@collect
                // Each send runs as a child coroutine, so a slow send does not hold up the next
                // rotation, and failures are ignored.
                launch {
                    runCatching { signalingClient?.sendDisplayRotation(rotation.mirrorRotation) }
                }
            }
        }
    }

    /**
     * After 30 s still in Connecting, the attempt ends in Idle with a toast. It does nothing if
     * another client has replaced this one, or if the state has left Connecting, for example after
     * approval or rejection.
     */
    internal fun startDirectJoinTimeout(client: SignalingClient, targetUrl: String) {
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = scope.launch {
            delay(DIRECT_JOIN_TIMEOUT_MS)
            // Identity comparison: a newer connect attempt must not be ended by an older timer.
            if (signalingClient !== client) {
                return@launch
            }
            if (_state.value.connectionState != ClientConnectionState.Connecting) {
                return@launch
            }
            println("CLIENT_CONTROLLER: Direct connection request timed out for $targetUrl")
            val timeoutMessage = "Your connection request was not accepted at the moment, please try again!"
            _state.update { it.copy(connectionState = ClientConnectionState.Idle) }
            showStatusToast(timeoutMessage)
            // The manual flag is set before disconnecting, so the drop this causes is not
            // recovered.
            manualDisconnectRequested = true
            runCatching { client.disconnect() }
            resumeDiscovery()
        }
    }

    /**
     * Relay counterpart of the direct timeout, with the same 30 s limit and the same checks. The
     * PIN is used only for logging.
     */
    internal fun startRemoteJoinTimeout(client: RemoteSignalingClient, hostPin: String?) {
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = scope.launch {
            delay(REMOTE_JOIN_TIMEOUT_MS)
            if (remoteSignalingClient !== client) {
                return@launch
            }
            if (_state.value.connectionState != ClientConnectionState.Connecting) {
                return@launch
            }
            println(
                "CLIENT_CONTROLLER: Remote connection request timed out for hostPin=${hostPin?.takeIf { it.isNotBlank() } ?: "<unknown>"}",
            )
            val timeoutMessage = "Your connection request was not accepted at the moment, please try again!"
            _state.update { it.copy(connectionState = ClientConnectionState.Idle) }
            showStatusToast(timeoutMessage)
            manualDisconnectRequested = true
            runCatching { client.disconnect() }
            resumeDiscovery()
        }
    }

    private fun isDirectWsBlockedOnSecureOrigin(normalizedUrl: String): Boolean {
        if (!platformName.startsWith("Web")) return false
        if (!isSecureOrigin()) return false
        return normalizedUrl.startsWith("ws://", ignoreCase = true)
    }

    /**
     * Starts capture with the cached grant applied to the engine first. If the engine still asks
     * for permission while a grant is cached, the grant is applied again and capture is retried
     * once. Without a cached grant, the request goes up to startShare, which then asks for
     * permission. A null track is an error.
     */
    private suspend fun startScreenCaptureWithCachedPermission(): VideoTrack {
        // If the engine still asks for a permission, the cached one is applied again and capture is retried once.
        val cachedPermission = grantedPermission
        cachedPermission?.let {
            println("CLIENT_CONTROLLER: Applying cached screen capture permission before capture start")
            webRtcEngine.setScreenCapturePermission(it)
        }
        return try {
            webRtcEngine.startScreenCapture()
        } catch (required: ScreenCapturePermissionRequired) {
            // Without a cached grant there is nothing to retry with, so the permission request is
            // passed on to the caller.
            if (cachedPermission == null) throw required
            println("CLIENT_CONTROLLER: Capture requested permission despite cache, retrying once")
            webRtcEngine.setScreenCapturePermission(cachedPermission)
            // A second permission request from this retry propagates and is not caught again.
            webRtcEngine.startScreenCapture()
        } ?: error("Screen capture returned no video track")
    }

    private fun normalizeDirectHostUrl(input: String): String? {
        var candidate = input.trim()
        if (candidate.isBlank()) return null

        candidate = when {
            candidate.startsWith("ws://", ignoreCase = true) ||
                    candidate.startsWith("wss://", ignoreCase = true) -> candidate
            // http maps to ws and https maps to wss, and the rest of the URL is kept.
            candidate.startsWith("http://", ignoreCase = true) -> "ws://${candidate.substringAfter("://")}"
            candidate.startsWith("https://", ignoreCase = true) -> "wss://${candidate.substringAfter("://")}"
            else -> "ws://$candidate"
        }

        val schemeSeparator = candidate.indexOf("://")
        if (schemeSeparator <= 0) return null

        val scheme = candidate.substring(0, schemeSeparator).lowercase()
        if (scheme != "ws" && scheme != "wss") return null

        // Everything after "://"; the authority is the part before the first slash.
        val rest = candidate.substring(schemeSeparator + 3)
        if (rest.isBlank()) return null

        val slashIndex = rest.indexOf('/')
        val authority = if (slashIndex >= 0) rest.substring(0, slashIndex).trim() else rest.trim()
        if (authority.isBlank()) return null
        // Adds port 9090 when there is none. Returns null for a malformed IPv6 bracket.
        val normalizedAuthority = addDefaultPortIfMissing(authority) ?: return null

        val pathAndQuery = if (slashIndex >= 0) rest.substring(slashIndex) else ""
        // An empty path or a bare "/" gets the default "/ws" path. Any other path and query are
        // kept exactly.
        val normalizedPath = if (pathAndQuery.isBlank() || pathAndQuery == "/") {
            DEFAULT_WEBSOCKET_PATH
        } else {
            pathAndQuery
        }

        return "$scheme://$normalizedAuthority$normalizedPath"
    }

    /**
     * Examples: "host" becomes host:9090, "host:8000" is kept, "[fe80::1]" becomes [fe80::1]:9090,
     * and "[fe80::1]:7000" is kept. An unbracketed authority containing a colon is kept as it is.
     */
    private fun addDefaultPortIfMissing(authority: String): String? {
        val trimmed = authority.trim()
        if (trimmed.isBlank()) return null

        if (trimmed.startsWith("[")) {
            val closingBracket = trimmed.indexOf(']')
            if (closingBracket <= 0) return null
            // A port is present only when a colon follows the closing bracket directly.
            val hasPort = trimmed.length > closingBracket + 1 && trimmed[closingBracket + 1] == ':'
            return if (hasPort) trimmed else "$trimmed:$DEFAULT_WEBSOCKET_PORT"
        }

        if (trimmed.contains(":")) {
            return trimmed
        }
        return "$trimmed:$DEFAULT_WEBSOCKET_PORT"
    }

    private fun describeConnectionTarget(wsUrl: String): String {
        val hostPort = wsUrl.substringAfter("://").substringBefore('/')
        return "Host ($hostPort)"
    }

    /**
     * Splits the authority into host and port, falling back to port 9090. Examples: "[::1]:9000"
     * gives ("::1", 9000). "host:abc" gives ("host", 9090). Any exception gives null.
     */
    private fun extractHostAndPort(wsUrl: String): Pair<String, Int>? {
        return try {
            val afterScheme = wsUrl.substringAfter("://")
            val authority = afterScheme.substringBefore('/')
            if (authority.startsWith('[')) {
                val closeBracket = authority.indexOf(']')
                if (closeBracket < 0) return null
                // The brackets are removed from an IPv6 host.
                val host = authority.substring(1, closeBracket)
                val portStr =
                    if (authority.getOrNull(closeBracket + 1) == ':') {
                        authority.substring(closeBracket + 2)
                    } else {
                        null
                    }
                val port = portStr?.toIntOrNull() ?: DEFAULT_WEBSOCKET_PORT
                host to port
            } else {
                // Only the first two parts after splitting on ':' are used.
                val parts = authority.split(':')
                val host = parts[0]
                val port = parts.getOrNull(1)?.toIntOrNull() ?: DEFAULT_WEBSOCKET_PORT
                host to port
            }
        } catch (e: Exception) {
            null
        }
    }

    // ========================================================================
    // Remote Control (Reverse Share)
    // ========================================================================


    override fun requestRemoteControl() {
        // Remote control can be requested only while receiving a reverse share, and not again
        // while it is already active.
        val state = _state.value
        if (state.connectionState != ClientConnectionState.Receiving) {
            println("CLIENT_CONTROLLER: requestRemoteControl ignored — not receiving reverse share")
            return
        }
        // A request made while one is still waiting for an answer is not blocked here, and the
        // request is sent again.
        if (state.remoteControlActive) {
            println("CLIENT_CONTROLLER: requestRemoteControl ignored — already active")
            return
        }

        println("CLIENT_CONTROLLER: Requesting remote control from host")
        // Requested is set before the send. It is cleared on failure so the UI is not stuck waiting
        // for a reply that never comes.
        _state.update { it.copy(remoteControlRequested = true) }
        // Sent in the background. A send failure clears the requested flag.
        scope.launch {
            runCatching {
                sendMessage(SignalingMessage.RequestRemoteControl)
            }.onFailure { error ->
                println("CLIENT_CONTROLLER: Failed to send remote control request: ${error.message}")
                _state.update { it.copy(remoteControlRequested = false) }
            }
        }
    }

    /**
     * Local flags are cleared before the message is sent. The data channel stays open, because it
     * belongs to the reverse connection.
     */
    override fun stopRemoteControl() {
        println("CLIENT_CONTROLLER: Stopping remote control")
        cleanupRemoteControlChannel()
        scope.launch {
            runCatching {
                sendMessage(SignalingMessage.StopRemoteControl)
            }
        }
    }

    override fun sendRemoteInput(event: RemoteInputEvent) {
        // Input goes through the data channel without a check of remoteControlActive. It is
        // dropped only when there is no channel.
        val dc = remoteControlDataChannel ?: run {
            println("CLIENT_CONTROLLER: sendRemoteInput ignored — no data channel")
            return
        }
        // Encoded as JSON with the shared serializer and sent as UTF-8 bytes.
        val json = shareXJson.encodeToString(RemoteInputEvent.serializer(), event)
        println("CLIENT_CONTROLLER: sendRemoteInput → ${event::class.simpleName}")
        dc.send(json.encodeToByteArray())
    }

    // ========================================================================
    // Host-initiated Screen Control (handled on the receiving/client side)
    // ========================================================================


    override fun allowHostScreenControl() {
        // Does nothing without a control session, and a session exists only during a forward share
        // with an input injector.
        hostScreenControl?.allow()
    }

    override fun denyHostScreenControl() {
        hostScreenControl?.deny()
    }

    override fun stopHostScreenControl() {
        hostScreenControl?.stop()
    }

    /**
     * Control becomes active only if the channel created before the reverse offer exists. Without
     * it, both flags are cleared.
     */
    internal fun handleRemoteControlApproved() {
        println("CLIENT_CONTROLLER: Host approved remote control")
        val dc = remoteControlDataChannel
        if (dc == null) {
            println("CLIENT_CONTROLLER: No data channel for remote control — channel was not pre-created")
            _state.update { it.copy(remoteControlActive = false, remoteControlRequested = false) }
            return
        }
        _state.update { it.copy(remoteControlActive = true, remoteControlRequested = false) }
        println("CLIENT_CONTROLLER: Remote control active, using pre-created data channel")
    }

    /**
     * Both flags are cleared and the reason is shown. A blank reason is replaced with a generic
     * text.
     */
    internal fun handleRemoteControlDenied(message: String) {
        println("CLIENT_CONTROLLER: Host denied remote control: $message")
        _state.update { it.copy(remoteControlActive = false, remoteControlRequested = false) }
        val reason = message.ifBlank { "Remote control not available" }
        showStatusToast(reason)
    }

    internal fun handleStopRemoteControlSignal() {
        println("CLIENT_CONTROLLER: Host stopped remote control")
        // Read before cleanup, so the toast appears only if control was actually active and not
        // merely requested.
        val wasActive = _state.value.remoteControlActive
        cleanupRemoteControlChannel()
        if (wasActive) {
            showStatusToast("Host has removed remote control access")
        }
    }

    /**
     * Resets only the job and the UI flags. The channel is closed by cleanupPeerConnection.
     */
    private fun cleanupRemoteControlChannel() {
        // This clears both the active and requested flags, whichever phase remote control was in.
        remoteControlInputJob?.cancel()
        remoteControlInputJob = null
        _state.update { it.copy(remoteControlActive = false, remoteControlRequested = false) }
    }

    // ========================================================================
    // BYOM
    // ========================================================================

    internal fun handleBYOMDenied(reason: String) {
        // Denied is shown for 3 s, then goes back to Idle unless the BYOM state changed in the
        // meantime.
        println("CLIENT_CONTROLLER: BYOM denied — $reason")
        _state.update { it.copy(byomState = BYOMClientState.Denied) }
        // Return to Idle after a short while, unless the state has moved on meanwhile
        scope.launch {
            // The update below resets only a Denied state that is still showing, so a newer state
            // is not overwritten.
            delay(3000L)
            _state.update {
                if (it.byomState == BYOMClientState.Denied) it.copy(byomState = BYOMClientState.Idle)
                else it
            }
        }
    }

    /**
     * Logs locally and sends the text to the host. A send failure is ignored.
     */
    internal fun byomDiag(message: String) {
        println("CLIENT_CONTROLLER: $message")
        scope.launch {
            runCatching { sendMessage(SignalingMessage.DiagnosticLog(message)) }
        }
    }

    /**
     * Answers a BYOM offer from the host on a connection separate from the share connection. The
     * order is: clean up the old session, create the connection and routes, start ICE and track
     * forwarding, set the offer, attach the speaker track, then answer. The speaker track must be
     * attached before createAnswer so the answer covers it.
     */
    internal suspend fun handleBYOMOffer(sdp: SessionDescriptionData) {
        byomDiag("Received BYOM camera offer from IFP")

        // Clean up any existing BYOM session
        cleanupBYOMSession()

        // Forward engine diagnostics to the host over the signaling channel.
        webRtcEngine.setByomDiagnosticLogCallback { diagMsg ->
            scope.launch {
                sendDiagnosticLog(this@DefaultClientController, diagMsg)
            }
        }

        // A dedicated connection, so the BYOM session never touches peerConnection or its ICE
        // buffer.
        val pc = webRtcEngine.createByomPeerConnection(iceServers)
        byomPeerConnection = pc

        // Route host audio and video to the BYOM outputs
        pc.routeRemoteAudioToBYOM()
        // Routes are set before the remote description, so incoming media arrives on the BYOM
        // outputs from the start.
        pc.routeRemoteVideoToBYOM()

        // Collect local ICE candidates and send to host
        byomIceJob = scope.launch {
            // The forwarder gets this coroutine as its scope, so cancelling byomIceJob stops it.
            BYOMOfferIceForwarder(pc, this@DefaultClientController).run(this)
        }
        byomTrackJob = scope.launch {
            BYOMRemoteVideoTrackForwarder(pc, this@DefaultClientController).run()
        }

        // Set remote description (host's offer)
        pc.setRemoteDescription(sdp)

        // Send this device's audio back to the host over the audio m-line the
        // host offered as recvonly. Must happen before createAnswer.
        val speakerMid = findByomSpeakerMid(sdp.sdp)
        if (speakerMid == null) {
            byomDiag("Host offered no speaker return m-line — meeting audio stays on this device")
        } else {
            // A capture failure means audio stays on this device, and the answer is still sent.
            val speakerTrack = runCatching { webRtcEngine.startByomSpeakerCapture() }.getOrNull()
            // Three outcomes: no speaker track, a track that could not be attached (its capture is
            // stopped), or an active return path.
            when {
                speakerTrack == null ->
                    byomDiag("Speaker capture unavailable — meeting audio stays on this device")
                !pc.attachByomSpeakerTrack(speakerTrack, speakerMid) -> {
                    byomDiag("Could not attach speaker track to mid=$speakerMid — stopping capture")
                    webRtcEngine.stopByomSpeakerCapture()
                }
                else -> byomDiag(
                    "Speaker return path active (mid=$speakerMid) — select 'ShareX Speaker' as your speaker",
                )
            }
        }
        // Create answer and send to host
        val answer = pc.createAnswer()
        // No remote candidates are buffered for BYOM. handleBYOMIce adds them directly once the
        // connection exists.
        pc.setLocalDescription(answer)
        sendMessage(SignalingMessage.BYOMAnswer(answer = answer))
    }

    /**
     * Finds the mid of the first `m=audio` section of the host's offer that is
     * marked `a=recvonly`, i.e. the m-line on which this client sends its
     * speaker audio back to the host. Returns null when there is none.
     */
    private fun findByomSpeakerMid(sdp: String): String? {
        // Example: sections "m=audio … a=mid:0 a=sendrecv", "m=video … a=mid:1", and "m=audio …
        // a=mid:2 a=recvonly" give "2".
        var inAudio = false
        var mid: String? = null
        var recvonly = false
        for (raw in sdp.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("m=") -> {
                    // A section is checked when the next m= line starts, so the first matching
                    // audio section wins.
                    if (inAudio && recvonly && mid != null) return mid
                    // Each new section resets mid and direction, so values never carry over from
                    // one section to the next.
                    inAudio = line.startsWith("m=audio")
                    mid = null
                    recvonly = false
                }
                // Only mids inside audio sections count.
                inAudio && line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                inAudio && line == "a=recvonly" -> recvonly = true
            }
        }
        // The audio section could be the last one with no following m= line.
        return if (inAudio && recvonly) mid else null
    }

    /**
     * Candidates are added directly without buffering. A failure, or having no BYOM connection,
     * drops the candidate.
     */
    internal suspend fun handleBYOMIce(candidate: IceCandidateData) {
        byomPeerConnection?.let {
            runCatching { it.addIceCandidate(candidate) }
        }
    }

    internal fun handleBYOMStop() {
        println("CLIENT_CONTROLLER: BYOM stopped by host")
        cleanupBYOMSession()
    }

    /**
     * Stops both forwarders, closes the connection, stops speaker capture, removes the diagnostics
     * callback, and resets the BYOM state to Idle with no camera track.
     */
    private fun cleanupBYOMSession() {
        byomIceJob?.cancel()
        byomIceJob = null
        byomTrackJob?.cancel()
        byomTrackJob = null
        // The connection is closed after its collectors are cancelled.
        byomPeerConnection?.close()
        byomPeerConnection = null
        // Failures while stopping capture are ignored.
        runCatching { webRtcEngine.stopByomSpeakerCapture() }
        // Removing the callback stops engine diagnostics from being sent for a session that has
        // ended.
        webRtcEngine.setByomDiagnosticLogCallback(null)

        _state.update {
            it.copy(
                byomState = BYOMClientState.Idle,
                byomCameraTrack = null,
            )
        }
    }

    companion object {
        /**
         * The same label is used for the forward host-control channel and the reverse remote-input
         * channel.
         */
        private const val REMOTE_CONTROL_DATA_CHANNEL_LABEL = "remote-input"
        /**
         * All durations in milliseconds. Direct and relay join attempts both give up after 30 s in
         * Connecting.
         */
        private const val DIRECT_JOIN_TIMEOUT_MS = 30000L
        private const val REMOTE_JOIN_TIMEOUT_MS = 30000L
        private const val DISCOVERY_REFRESH_SPINNER_MIN_DURATION_MS = 700L
        /**
         * Refresh throttle and the shortest time the refresh spinner shows.
         */
        private const val DISCOVERY_REFRESH_MIN_INTERVAL_MS = 2000L
        private const val BLOCKED_TOAST_DURATION_MS = 4000L
        /**
         * The reverse request waits 12 s for approval, and negotiation after an offer waits 15 s.
         */
        private const val REVERSE_REQUEST_TIMEOUT_MS = 12000L
        /**
         * Bitrate cap in kbps, applied only to the reverse offer that is sent.
         */
        private const val REVERSE_CAST_MAX_KBPS = 12000
        private const val SHARE_NEGOTIATION_TIMEOUT_MS = 15000L
        /**
         * Recovery backoff starts at 750 ms, doubles, and is capped at 4000 ms, with 6 attempts by
         * default.
         */
        private const val SIGNALING_TRANSPORT_RECOVERY_MAX_ATTEMPTS = 6
        private const val SIGNALING_TRANSPORT_RECOVERY_BASE_DELAY_MS = 750L
        private const val SIGNALING_TRANSPORT_RECOVERY_MAX_DELAY_MS = 4000L
        /**
         * A forward stop counts as restorable for 5 s.
         */
        private const val REVERSE_RESTORE_CONTEXT_WINDOW_MS = 5000L
        /**
         * 10 ticks of 50 ms give the 500 ms wait for a running start before restoring.
         */
        private const val REVERSE_RESTORE_WAIT_TICKS = 10
        private const val REVERSE_RESTORE_WAIT_TICK_MS = 50L
        /**
         * 4 restore attempts, 120 ms apart.
         */
        private const val REVERSE_RESTORE_START_ATTEMPTS = 4
        private const val REVERSE_RESTORE_START_RETRY_MS = 120L
        /**
         * Up to 2 automatic reverse retries after host capture interruptions, each 1.5 s after the
         * last.
         */
        private const val MAX_HOST_CAPTURE_INTERRUPT_RETRIES = 2
        private const val HOST_CAPTURE_INTERRUPT_RETRY_DELAY_MS = 1500L
        /** Chunk size for file relay transport: 256 KB. */
        private const val FILE_RELAY_CHUNK_SIZE = 256 * 1024
        /**
         * Added when a host address has no path or no port.
         */
        private const val DEFAULT_WEBSOCKET_PATH = "/ws"
        private const val DEFAULT_WEBSOCKET_PORT = 9090
    }

}

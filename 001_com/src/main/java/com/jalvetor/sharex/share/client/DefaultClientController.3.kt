package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.DiscoveryService
import com.jalvetor.sharex.share.shared.RemoteServerConfig
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.currentTimeMillis
import com.jalvetor.sharex.share.shared.isValidRemotePin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val discoveryService: DiscoveryService,
    private val persistentClientId: String
) : ClientController {

    /**
     * SupervisorJob keeps a failing child, such as a disconnect, from cancelling the rest of the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state.asStateFlow()

    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    private var isUsingRemote = false

    private var signalingJob: Job? = null
    private var discoveryRefreshJob: Job? = null
    private var incomingJob: Job? = null
    private var localIceJob: Job? = null
    private var startShareJob: Job? = null
    private var remoteJoinTimeoutJob: Job? = null
    private var directJoinTimeoutJob: Job? = null

    private var lastDiscoveryRefreshAtMs = 0L
    private var discoverySuppressedForConnection = false
    private var currentShareMode: ShareMode? = null
    private var manualDisconnectRequested = false
    private var awaitingTransportSessionResume = false

    companion object

    override fun refreshDiscovery() {
        // This flag is set by suppressDiscovery() once a connection starts, so refreshes are
        // ignored while connecting or connected.
        if (discoverySuppressedForConnection) {
            return
        }
        val connectionState = _state.value.connectionState
        val canRefresh = connectionState == ClientConnectionState.Idle ||
            connectionState == ClientConnectionState.Discovering ||
            connectionState is ClientConnectionState.Error
        if (!canRefresh) {
            return
        }
        // Only one refresh runs at a time; a call made during a refresh is dropped, not queued.
        if (discoveryRefreshJob?.isActive == true) {
            return
        }
        val now = currentTimeMillis()
        // Throttle refreshes to at most one every 2 seconds
        if (now - lastDiscoveryRefreshAtMs < 2000L) {
            return
        }
        // The timestamp is recorded before launching, so calls that arrive while the job starts
        // are still throttled.
        lastDiscoveryRefreshAtMs = now
        discoveryRefreshJob = scope.launch {
            try {
                _state.update { it.copy(isDiscovering = true) }
                // A failed stop is only logged, so start is still attempted; neither failure
                // escapes the job.
                runCatching { discoveryService.stopDiscovery() }
                    .onFailure { error ->
                        println("CLIENT_CONTROLLER: Discovery refresh stop failed: ${error.message}")
                    }
                runCatching { discoveryService.startDiscovery() }
                    .onFailure { error ->
                        println("CLIENT_CONTROLLER: Discovery refresh start failed: ${error.message}")
                    }
                // Keeps isDiscovering true for at least 700 ms after restarting.
                delay(700L)
            } finally {
                _state.update { it.copy(isDiscovering = false) }
                discoveryRefreshJob = null
            }
        }
    }

    override fun connectToHost(url: String) {
        connectToHost(url, null)
    }

    fun resumeConnectionToHost(url: String) {
        connectToHost(url, null, true)
    }

    fun resumeConnectionToDiscoveredHost(host: DiscoveredHost) {
        connectToDiscoveredHost(host, true)
    }

    /**
     * A null preferredRoomName falls back to a label derived from the normalized URL. resume is
     * passed through to the state collector.
     */
    private fun connectToHost(url: String, preferredRoomName: String?, resume: Boolean = false) {
        println("CLIENT_CONTROLLER: connectToHost called with url: $url")
        val trimmedUrl = url.trim()
        if (trimmedUrl.isBlank()) {
            println("CLIENT_CONTROLLER: URL is blank, returning")
            return
        }
        val remoteUrl = RemoteServerConfig.REMOTE_SERVER_URL
        // PIN detection runs before address parsing, so a string that passes isValidRemotePin
        // always goes to remote signaling and is never treated as a host address.
        if (isValidRemotePin(trimmedUrl)) {
            // Without a remote server URL a PIN cannot be used; only an Error is set, and the
            // current connection is left untouched.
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
            _state.update { it.copy(connectedHostName = "Host ($trimmedUrl)") }
            connectToRemoteHost(
                serverUrl = remoteUrl,
                label = "Host ($trimmedUrl)",
                pin = trimmedUrl,
                resume = resume
            )
            return
        }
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
        manualDisconnectRequested = false
        awaitingTransportSessionResume = false
        clearSignalingTransportRecovery()
        suppressDiscovery()
        // Pending share, ICE and join-timeout jobs from the previous session are cancelled before
        // Connecting is published below.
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
        val parsedHost = extractHostAndPort(normalizedUrl)
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                activeShareTarget = null,
                isReverseReceiving = false,
                connectedHostName = preferredRoomName ?: describeConnectionTarget(normalizedUrl),
                connectedServerId = null,
                connectedHostAddress = parsedHost?.first,
                connectedHostPort = parsedHost?.second,
                usingRemote = false
            )
        }
        signalingClient?.let { existing ->
            println("CLIENT_CONTROLLER: Disconnecting existing client")
            // The old client is disconnected in its own coroutine so this call never waits on
            // teardown. The field is replaced right after, so later calls only see the new client.
            scope.launch { existing.disconnect() }
        }
        remoteSignalingClient?.let { existing ->
            println("CLIENT_CONTROLLER: Disconnecting existing remote client")
            scope.launch { existing.disconnect() }
        }
        // A direct connection never keeps a remote client; with this null and isUsingRemote false,
        // the two transports are never both current.
        remoteSignalingClient = null
        val clientId = persistentClientId
        val clientName = resolveClientName()
        println("CLIENT_CONTROLLER: Creating SignalingClient - clientId=$clientId, clientName=$clientName")
        val client = SignalingClient(scope, normalizedUrl, clientId, clientName)
        signalingClient = client
        // Starting undispatched runs the incoming collector on the calling thread up to its first
        // suspension, so it is already collecting before the state collector below is launched.
        incomingJob = launchDirectIncomingCollector(client, CoroutineStart.UNDISPATCHED)
        signalingJob = launchDirectStateCollector(client, normalizedUrl, resume)
    }

    override fun connectToDiscoveredHost(host: DiscoveredHost) {
        connectToDiscoveredHost(host, false)
    }
}

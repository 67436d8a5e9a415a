package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionRequired
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.isSecureOrigin
import com.jalvetor.sharex.share.shared.platformName
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val discovery: Discovery,
    private val modeManager: ConnectionModeManager,
) : ClientController {

    companion object {
        private const val DIRECT_JOIN_APPROVAL_TIMEOUT_MS = 30_000L
        private const val REMOTE_JOIN_APPROVAL_TIMEOUT_MS = 30_000L
        private const val DEFAULT_WEBSOCKET_PATH = "/ws"
        private const val DEFAULT_WEBSOCKET_PORT = 9090
    }

    /**
     * A SupervisorJob keeps one failing timer from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ClientUiState())

    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null

    private var remoteJoinTimeoutJob: Job? = null
    private var directJoinTimeoutJob: Job? = null

    private var statusMessageJob: Job? = null

    private var grantedPermission: ScreenCapturePermissionData? = null
    private var manualDisconnectRequested = false

    /**
     * The provider reads grantedPermission on each call, so a permission granted later is still
     * picked up.
     */
    private val webRtcEngine = WebRtcEngine(screenCaptureSourceProvider = { grantedPermission })

    private fun startDirectJoinTimeout(client: SignalingClient, targetUrl: String) {
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = scope.launch {
            delay(DIRECT_JOIN_APPROVAL_TIMEOUT_MS)
            // Each new attempt replaces the client, so a timer left over from an earlier attempt
            // finds a different instance here and does nothing.
            if (signalingClient !== client) {
                return@launch
            }
            // The timeout only applies while the request is still pending; any other state means
            // the request was already answered or dropped.
            if (_state.value.connectionState != ClientConnectionState.Connecting) {
                return@launch
            }
            println("CLIENT_CONTROLLER: Direct connection request timed out for $targetUrl")
            val timeoutMessage = "Your connection request was not accepted at the moment, please try again!"
            _state.update { it.copy(connectionState = ClientConnectionState.Idle) }
            showStatusToast(timeoutMessage)
            // The flag is set before disconnect() so it is already true while the client tears
            // down.
            manualDisconnectRequested = true
            // A failing disconnect must not stop discovery from resuming below.
            runCatching { client.disconnect() }
            resumeDiscovery()
        }
    }

    private fun startRemoteJoinTimeout(client: RemoteSignalingClient, hostPin: String?) {
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = scope.launch {
            delay(REMOTE_JOIN_APPROVAL_TIMEOUT_MS)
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
            // Without a cached permission there is nothing to reapply, so the caller has to
            // request one.
            if (cachedPermission == null) throw required
            println("CLIENT_CONTROLLER: Capture requested permission despite cache, retrying once")
            webRtcEngine.setScreenCapturePermission(cachedPermission)
            webRtcEngine.startScreenCapture()
        }
    }

    private fun normalizeDirectHostUrl(input: String): String? {
        var candidate = input.trim()
        if (candidate.isBlank()) return null

        candidate = when {
            candidate.startsWith("ws://", ignoreCase = true) ||
                    candidate.startsWith("wss://", ignoreCase = true) -> candidate
            candidate.startsWith("http://", ignoreCase = true) -> "ws://${candidate.substringAfter("://")}"
            candidate.startsWith("https://", ignoreCase = true) -> "wss://${candidate.substringAfter("://")}"
            else -> "ws://$candidate"
        }

        val schemeSeparator = candidate.indexOf("://")
        if (schemeSeparator <= 0) return null

        val scheme = candidate.substring(0, schemeSeparator).lowercase()
        if (scheme != "ws" && scheme != "wss") return null

        val rest = candidate.substring(schemeSeparator + 3)
        if (rest.isBlank()) return null

        val slashIndex = rest.indexOf('/')
        val authority = if (slashIndex >= 0) rest.substring(0, slashIndex).trim() else rest.trim()
        if (authority.isBlank()) return null
        val normalizedAuthority = addDefaultPortIfMissing(authority) ?: return null

        val pathAndQuery = if (slashIndex >= 0) rest.substring(slashIndex) else ""
        // An empty path or a bare "/" falls back to the default socket path.
        val normalizedPath = if (pathAndQuery.isBlank() || pathAndQuery == "/") {
            DEFAULT_WEBSOCKET_PATH
        } else {
            pathAndQuery
        }

        return "$scheme://$normalizedAuthority$normalizedPath"
    }

    private fun addDefaultPortIfMissing(authority: String): String? {
        val trimmed = authority.trim()
        if (trimmed.isBlank()) return null

        // Bracketed IPv6 needs its own check because the address itself contains colons, e.g.
        // "[::1]" becomes "[::1]:9090" and "[::1]:8080" is kept.
        if (trimmed.startsWith("[")) {
            val closingBracket = trimmed.indexOf(']')
            if (closingBracket <= 0) return null
            val hasPort = trimmed.length > closingBracket + 1 && trimmed[closingBracket + 1] == ':'
            return if (hasPort) trimmed else "$trimmed:$DEFAULT_WEBSOCKET_PORT"
        }

        // Any colon counts as an explicit port, so "host:8080" is left unchanged.
        if (trimmed.contains(":")) {
            return trimmed
        }
        return "$trimmed:$DEFAULT_WEBSOCKET_PORT"
    }

    private fun describeConnectionTarget(wsUrl: String): String {
        val hostPort = wsUrl.substringAfter("://").substringBefore('/')
        return "Host ($hostPort)"
    }
}

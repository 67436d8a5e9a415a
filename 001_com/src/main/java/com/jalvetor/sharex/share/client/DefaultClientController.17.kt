package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.BYOMClientState
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcDataChannel
import com.jalvetor.sharex.share.shared.shareXJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DefaultClientController(
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<ClientUiState>,
) : ClientController {
    private fun extractHostAndPort(wsUrl: String): Pair<String, Int>? =
        try {
            // Without "://" the whole string is taken as the authority.
            val afterScheme = wsUrl.substringAfter("://")
            val authority = afterScheme.substringBefore('/')
            if (authority.startsWith('[')) {
                val closeBracket = authority.indexOf(']')
                if (closeBracket < 0) return null
                val host = authority.substring(1, closeBracket)
                val portStr =
                    if (authority.getOrNull(closeBracket + 1) == ':') {
                        authority.substring(closeBracket + 2)
                    } else {
                        null
                    }
                val port = portStr?.toIntOrNull() ?: 9090
                host to port
            } else {
                val parts = authority.split(':')
                val host = parts[0]
                val port = parts.getOrNull(1)?.toIntOrNull() ?: 9090
                host to port
            }
        } catch (e: Exception) {
            null
        }

    // ========================================================================
    // Remote Control (Reverse Share)
    // ========================================================================

    private var remoteControlDataChannel: WebRtcDataChannel? = null
    private var remoteControlInputJob: Job? = null

    override fun requestRemoteControl() {
        val state = _state.value
        // Remote control is requested only while receiving a share, and only once at a time.
        if (state.connectionState != ClientConnectionState.Receiving) {
            println("CLIENT_CONTROLLER: requestRemoteControl ignored — not receiving reverse share")
            return
        }
        if (state.remoteControlActive) {
            println("CLIENT_CONTROLLER: requestRemoteControl ignored — already active")
            return
        }

        println("CLIENT_CONTROLLER: Requesting remote control from host")
        // Pending is set before the send. It is cleared on failure so the UI is not stuck waiting
        // for a reply that never comes.
        _state.update { it.copy(remoteControlPending = true) }
        scope.launch {
            runCatching {
                sendMessage(SignalingMessage.RequestRemoteControl)
            }.onFailure { error ->
                println("CLIENT_CONTROLLER: Failed to send remote control request: ${error.message}")
                _state.update { it.copy(remoteControlPending = false) }
            }
        }
    }

    override fun stopRemoteControl() {
        println("CLIENT_CONTROLLER: Stopping remote control")
        // Local state is cleared first so input stops at once. Telling the host is best effort,
        // and a send failure is ignored.
        cleanupRemoteControlChannel()
        scope.launch {
            runCatching {
                sendMessage(SignalingMessage.StopRemoteControl)
            }
        }
    }

    override fun sendRemoteInput(event: RemoteInputEvent) {
        val dc = remoteControlDataChannel ?: run {
            println("CLIENT_CONTROLLER: sendRemoteInput ignored — no data channel")
            return
        }
        val json = shareXJson.encodeToString(RemoteInputEvent.serializer(), event)
        println("CLIENT_CONTROLLER: sendRemoteInput → ${event::class.simpleName}")
        // The event goes out as UTF-8 JSON bytes on the data channel.
        dc.send(json.encodeToByteArray())
    }

    // ========================================================================
    // Host-initiated Screen Control (handled on the receiving/client side)
    // ========================================================================

    private var hostScreenControl: HostScreenControlSession? = null

    override fun allowHostScreenControl() {
        hostScreenControl?.allow()
    }

    override fun denyHostScreenControl() {
        hostScreenControl?.deny()
    }

    override fun stopHostScreenControl() {
        hostScreenControl?.stop()
    }

    private fun handleRemoteControlApproved() {
        println("CLIENT_CONTROLLER: Host approved remote control")
        val dc = remoteControlDataChannel
        // Approval without a data channel cannot carry input, so it ends as inactive rather than
        // active.
        if (dc == null) {
            println("CLIENT_CONTROLLER: No data channel for remote control — channel was not pre-created")
            _state.update { it.copy(remoteControlActive = false, remoteControlPending = false) }
            return
        }
        _state.update { it.copy(remoteControlActive = true, remoteControlPending = false) }
        println("CLIENT_CONTROLLER: Remote control active, using pre-created data channel")
    }

    private fun handleRemoteControlDenied(message: String) {
        println("CLIENT_CONTROLLER: Host denied remote control: $message")
        _state.update { it.copy(remoteControlActive = false, remoteControlPending = false) }
        // A blank reason from the host is replaced so the toast is never empty.
        val reason = message.ifBlank { "Remote control not available" }
        showStatusToast(reason)
    }

    private fun handleStopRemoteControlSignal() {
        println("CLIENT_CONTROLLER: Host stopped remote control")
        // Read the flag before cleanup, because cleanup always clears it. The toast is shown only
        // if control was actually active.
        val wasActive = _state.value.remoteControlActive
        cleanupRemoteControlChannel()
        if (wasActive) {
            showStatusToast("Host has removed remote control access")
        }
    }

    private fun cleanupRemoteControlChannel() {
        // This clears both the active and pending flags, whichever phase remote control was in.
        remoteControlInputJob?.cancel()
        remoteControlInputJob = null
        _state.update { it.copy(remoteControlActive = false, remoteControlPending = false) }
    }

    // ========================================================================
    // BYOM
    // ========================================================================

    private fun handleBYOMDenied(reason: String) {
        println("CLIENT_CONTROLLER: BYOM denied — $reason")
        _state.update { it.copy(byomState = BYOMClientState.Denied) }
        // Return to Idle after a short while, unless the state has moved on meanwhile
        scope.launch {
            delay(3000L)
            _state.update {
                if (it.byomState == BYOMClientState.Denied) it.copy(byomState = BYOMClientState.Idle)
                else it
            }
        }
    }

    companion object
}

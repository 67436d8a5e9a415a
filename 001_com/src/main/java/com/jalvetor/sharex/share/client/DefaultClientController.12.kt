package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.IceServerConfigDefaults
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
    private val webRtcEngine: WebRtcEngine,
    private val iceServers: List<IceServerConfig> = emptyList(),
) : ClientController {
    companion object

    private enum class ShareMode {
        UploadToHost,
        ReverseFromHost,
    }

    private suspend fun notifyHostForwardFailure(
        errorMessage: String,
    ) {
        // Only report when the active signaling link is connected. Each send is wrapped
        // separately, so a failed Error send still lets StopShare go out.
        if (!canSendFailureToHost()) return
        runCatching { sendMessage(SignalingMessage.Error(errorMessage)) }
        runCatching { sendMessage(SignalingMessage.StopShare) }
    }

    private suspend fun notifyHostReverseFailure(
        errorMessage: String,
    ) {
        // Same pattern as the forward case, but it ends with CancelReverseShare so the host drops
        // its reverse request.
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

    private val _state = MutableStateFlow(ClientUiState())
    private val state: StateFlow<ClientUiState> = _state.asStateFlow()
    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    private var isUsingRemote = false
    private var currentShareMode: ShareMode? = null
    private var reverseApprovalPending = false

    /**
     * Any one of these flags counts, so an approval still pending is treated as a live reverse
     * flow.
     */
    private fun isReverseFlowActiveOrPending(): Boolean {
        val currentState = _state.value
        return reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            currentState.connectionState == ClientConnectionState.Receiving ||
            currentState.reverseMirroringRequested
    }

    private fun enrichRemoteTimeoutMessageIfNeeded(
        message: String,
        mode: ShareMode,
    ): String {
        // A blank message becomes the timeout text for the mode, so it then gets the TURN hint
        // check below.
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
        // The TURN hint is added only for the two timeout texts, only over remote signaling, and
        // only when no TURN server is configured. Any other message is returned trimmed.
        if (!isTimeoutMessage) return normalized
        if (!isUsingRemote) return normalized
        if (IceServerConfigDefaults.hasTurnServer(iceServers)) return normalized

        val base = if (mode == ShareMode.ReverseFromHost) {
            "Reverse casting could not start in time. Please try again."
        } else {
            "Screen casting could not start in time. Please try again."
        }
        return "$base Different-network casting needs a TURN relay in ICE servers."
    }

    /**
     * Idle, Connecting and Error are kept as they are. Any other state, such as Receiving, falls
     * back to Connected, since only the share start is being dropped.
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
                isScreenSharing = false,
                approvalStatusText = null,
                connectionState = currentConnectionStateAfterFailedStart(),
                captureState = ScreenCaptureState.Idle,
            )
        }
        // The host is told after the local state has been reset. This runs on the scope, so a
        // failed or skipped send leaves the local reset unchanged.
        scope.launch {
            if (!canSendFailureToHost()) return@launch
            runCatching { sendMessage(SignalingMessage.StopShare) }
        }
    }

}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientDeviceName
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.HostScreenControlState
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SessionDescriptionData
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.applyHighQualityVideoSdpHints
import com.jalvetor.sharex.share.shared.currentTimeMillis
import com.jalvetor.sharex.share.shared.getPlatformName
import com.jalvetor.sharex.share.shared.getSavedDeviceName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val scope: CoroutineScope,
    private val webRtcEngine: WebRtcEngine,
) : ClientController {

    companion object {
        /**
         * Window after a forward share stops during which hasRecentForwardShareStopContext returns
         * true.
         */
        private const val REVERSE_DISCONNECT_BLOCK_ECHO_SUPPRESSION_MS = 5_000L
        private const val BLOCKED_TOAST_DURATION_MS = 4_000L
    }

    private val _state = MutableStateFlow(ClientUiState())
    private var signalingClient: SignalingClient? = null
    private var remoteSignalingClient: RemoteSignalingClient? = null
    private var isUsingRemote = false
    private var remoteJoinTimeoutJob: Job? = null
    private var directJoinTimeoutJob: Job? = null
    private var blockedToastClearJob: Job? = null
    private var signalingTransportRecoveryJob: Job? = null
    private var signalingTransportRecoveryAttempts = 0
    private var grantedPermission: ScreenCapturePermissionData? = null
    private var currentShareMode: ShareMode? = null
    private var shouldRestoreForwardShareOnReverseBlock = false
    private var permissionBeforeReverseAttempt: ScreenCapturePermissionData? = null
    private var forwardShareStoppedAtMs = 0L
    private var reverseApprovalPending = false
    private var manualDisconnectRequested = false
    private var awaitingTransportSessionResume = false
    private var resumeScreenControlOnce = false

    private enum class ShareMode {
        UploadToHost,
        ReverseFromHost
    }

    private fun hasRecentForwardShareStopContext(): Boolean {
        val stoppedAtMs = forwardShareStoppedAtMs
        // Zero means no forward share stop has been recorded.
        if (stoppedAtMs <= 0L) return false
        val elapsedMs = currentTimeMillis() - stoppedAtMs
        // A negative elapsed time, from a clock moved backwards, counts as no recent stop.
        return elapsedMs in 0..REVERSE_DISCONNECT_BLOCK_ECHO_SUPPRESSION_MS
    }

    private fun showBlockedCastingToast(message: String) {
        // Cancelling the previous timer gives each new message its full display time.
        blockedToastClearJob?.cancel()
        _state.update {
            it.copy(blockedToastMessage = message)
        }
        blockedToastClearJob = scope.launch {
            delay(BLOCKED_TOAST_DURATION_MS)
            // Clear only if the message is still the same, so an older timer never removes a newer
            // toast.
            _state.update { current ->
                if (current.blockedToastMessage == message) {
                    current.copy(blockedToastMessage = null)
                } else {
                    current
                }
            }
        }
    }

    private fun prepareSessionForTransportRecovery() {
        val stateSnapshot = _state.value
        // Captured before any teardown, because the state update below would otherwise lose
        // whether screen control was active.
        resumeScreenControlOnce = stateSnapshot.hostScreenControl == HostScreenControlState.Active

        val wasForwardShareActive = currentShareMode == ShareMode.UploadToHost ||
            stateSnapshot.connectionState == ClientConnectionState.Sharing ||
            stateSnapshot.screenCaptureState == ScreenCaptureState.Capturing
        val wasReverseRequestActive = reverseApprovalPending ||
            currentShareMode == ShareMode.ReverseFromHost ||
            stateSnapshot.connectionState == ClientConnectionState.Receiving ||
            stateSnapshot.reverseMirroringRequested

        // With nothing to resume, the flag is cleared and no teardown happens.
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
        // When both directions were active, the forward permission is kept so the forward share
        // can be restored if the reverse request is later blocked.
        if (wasForwardShareActive && wasReverseRequestActive) {
            shouldRestoreForwardShareOnReverseBlock = true
            permissionBeforeReverseAttempt = grantedPermission
        }
        // Background execution ends before capture stops, on every recovery path that reaches
        // here.
        ScreenShareBackgroundExecution.end()
        val shouldPreserveIosBroadcast = wasForwardShareActive &&
            shouldPreserveIosBroadcastForSignalingRecovery()
        val shouldPreserveAndroidForegroundService = wasForwardShareActive &&
            getPlatformName() == "Android"
        // The foreground service or broadcast is stopped only when neither preservation case
        // applies, so a forward share can resume without restarting it.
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

        // A reverse request takes precedence: the mode is cleared and the request survives through
        // reverseApprovalPending, while a forward-only session keeps UploadToHost.
        currentShareMode = if (wasReverseRequestActive) {
            null
        } else if (wasForwardShareActive) {
            ShareMode.UploadToHost
        } else {
            null
        }
        reverseApprovalPending = wasReverseRequestActive

        // reverseMirroringRequested is reset here even when a reverse request is pending, since
        // the pending flag now carries it.
        _state.update {
            it.copy(
                connectionState = ClientConnectionState.Connecting,
                screenCaptureState = ScreenCaptureState.Idle,
                waitingOverlayMessage = null,
                reverseMirroringRequested = false
            )
        }
    }


    private fun isScreenCastingBlockedError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Screen casting is blocked for your device. Ask the host to allow casting.".lowercase()
        // Keyword matching also accepts differently worded host messages; the canonical text is
        // lowercased to match the normalized input.
        return normalized == canonical ||
            (normalized.contains("screen") && normalized.contains("cast") && normalized.contains("block")) ||
            (normalized.contains("screen share") && normalized.contains("denied"))
    }

    private fun isReverseCastingBlockedError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Reverse casting is blocked by host. Ask the host to allow reverse casting.".lowercase()
        return normalized == canonical ||
            (normalized.contains("reverse") &&
                (normalized.contains("cast") || normalized.contains("mirror")) &&
                (normalized.contains("block") || normalized.contains("deny")))
    }

    private fun isMultiDeviceCastDisabledError(message: String): Boolean {
        val normalized = message.lowercase()
        val canonical = "Multiple device cast is disabled by host. Ask the host to enable it.".lowercase()
        return normalized == canonical ||
            (normalized.contains("multi") &&
                normalized.contains("cast") &&
                (normalized.contains("disable") || normalized.contains("block")))
    }

    private fun isIncorrectPinError(message: String): Boolean {
        val normalized = message.trim().lowercase()
        // Messages that do not mention "pin" are never treated as PIN errors, even if they say
        // "invalid".
        if (normalized.isBlank() || !normalized.contains("pin")) return false
        val mentionsInvalid = normalized.contains("invalid") || normalized.contains("incorrect") || normalized.contains("wrong")
        val mentionsExpired = normalized.contains("expired")
        return mentionsInvalid || mentionsExpired
    }

    /**
     * Exact match after trimming, ignoring case; longer messages containing this text do not
     * match.
     */
    private fun isConnectionLimitRejected(message: String): Boolean =
        message.trim().equals("can't connect", ignoreCase = true)

    private fun isClientRemovedByHostRejection(message: String): Boolean =
        message.trim().equals("Host removed this device from connection.", ignoreCase = true)

    private fun connectionRejectedToastMessage(message: String): String = when {
        isIncorrectPinError(message) -> "Please enter correct pin."
        isClientRemovedByHostRejection(message) -> "Host removed this device from connection."
        isConnectionLimitRejected(message) -> "can't connect"
        else -> message
    }

    private fun connectionRejectedState(message: String): ClientConnectionState =
        if (connectionRejectedToastMessage(message) != null) {
            ClientConnectionState.Idle
        } else {
            ClientConnectionState.Error(message)
        }

    private fun resolveClientName(): String {
        // Order: the in-memory saved name, then the stored name clamped and only if not blank,
        // then the clamped platform name.
        val candidate = ClientDeviceName.saved
            ?: getSavedDeviceName()?.let(ClientDeviceName::clamp)?.takeIf { it.isNotBlank() }
            ?: ClientDeviceName.clamp(getPlatformName())
        return candidate
    }

    private fun isStaleAnswerError(error: Exception): Boolean {
        val message = error.message?.lowercase().orEmpty()
        if (message.isBlank()) return false
        // Treats a remote answer arriving when the connection is already stable as stale rather
        // than fatal.
        return (message.contains("wrong state") && message.contains("stable")) ||
            message.contains("failed to set remote answer sdp")
    }

    private fun modifySdpForHighQuality(
        sdp: SessionDescriptionData,
        maxKbpsOverride: Int? = null
    ): SessionDescriptionData {
        val platform = getPlatformName()
        return applyHighQualityVideoSdpHints(
            sdp,
            platform,
            "CLIENT_CONTROLLER",
            maxKbpsOverride
        )
    }

    private suspend fun sendMessage(message: SignalingMessage) {
        println("CLIENT_CONTROLLER: Sending signaling message ${message::class.simpleName}")
        sendOverTransport(message)
    }

    private suspend fun sendDiagnosticQuietly(line: String) {
        sendOverTransport(SignalingMessage.DiagnosticLog(line))
    }

    /** Forward message on the active transport (direct or remote signaling). */
    private suspend fun sendOverTransport(message: SignalingMessage) {
        // If the client for the selected transport is null, the message is dropped without error.
        if (isUsingRemote) {
            remoteSignalingClient?.send(message)
        } else {
            signalingClient?.send(message)
        }
    }

    /**
     * With cancelJob false the running job is left alone, but its reference and the attempt count
     * are still reset.
     */
    private fun clearSignalingTransportRecovery(cancelJob: Boolean = true) {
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
    private fun handleSignalingTransportDrop(
        reason: String,
        reconnect: suspend () -> Unit,
        isCurrentTransport: () -> Boolean,
        isTransportConnected: () -> Boolean,
        fallbackState: ClientConnectionState,
        isHostAppGone: () -> Boolean,
        maxAttempts: Int,
        onGiveUp: () -> Unit,
    ): Boolean {
        // A stale transport reports true so the caller treats the drop as handled and does not
        // tear down the current session.
        if (!isCurrentTransport()) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop from stale transport")
            return true
        }
        if (manualDisconnectRequested) {
            println("CLIENT_CONTROLLER: Ignoring signaling drop because disconnect was requested")
            return true
        }
        if (!hasRecoverableActiveSession()) {
            println("CLIENT_CONTROLLER: No active share session to recover after signaling drop")
            return false
        }
        // A second drop while recovery runs must not start another loop or rerun the teardown.
        if (signalingTransportRecoveryJob?.isActive == true) {
            println("CLIENT_CONTROLLER: Signaling transport recovery already in progress")
            return true
        }

        // Join timeouts are cancelled first so they cannot fire and fail the session while
        // reconnection is in progress.
        remoteJoinTimeoutJob?.cancel()
        remoteJoinTimeoutJob = null
        directJoinTimeoutJob?.cancel()
        directJoinTimeoutJob = null
        prepareSessionForTransportRecovery()

        signalingTransportRecoveryJob = scope.launch {
            // Rechecked on every pass, so a transport swap, manual disconnect or ended session
            // stops the loop without giving up through onGiveUp.
            while (isCurrentTransport() && !manualDisconnectRequested && hasRecoverableActiveSession()) {
                if (isHostAppGone()) {
                    println("CLIENT_CONTROLLER: Host app gone during transport recovery — giving up reconnect.")
                    onGiveUp()
                    break
                }
                if (isTransportConnected()) {
                    println("CLIENT_CONTROLLER: Signaling transport recovered; resuming session joins")
                    break
                }
                // The attempt counter is reset only by clearSignalingTransportRecovery, so
                // attempts from earlier drops count toward maxAttempts until then.
                if (signalingTransportRecoveryAttempts >= maxAttempts) {
                    println("CLIENT_CONTROLLER: Signaling transport recovery exhausted ($signalingTransportRecoveryAttempts attempts)")
                    _state.update {
                        it.copy(connectionState = fallbackState)
                    }
                    onGiveUp()
                    break
                }
                signalingTransportRecoveryAttempts += 1
                println(
                    "CLIENT_CONTROLLER: Signaling transport reconnect attempt $signalingTransportRecoveryAttempts/$maxAttempts ($reason)"
                )
                reconnect()
                // Back off a little longer after each failed attempt.
                delay(2_500L * signalingTransportRecoveryAttempts)
            }
            // Only clear the reference if it still points at this coroutine, so a newer recovery
            // job started afterwards is not forgotten.
            if (signalingTransportRecoveryJob === coroutineContext[Job]) {
                signalingTransportRecoveryJob = null
            }
        }
        return true
    }

}

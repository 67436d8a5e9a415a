package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.VideoQualityProfile
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.isHostGoneError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val scope: CoroutineScope,
    private val webRtcEngine: WebRtcEngine
) : ClientController {

    private val _state = MutableStateFlow(ClientUiState())

    private var remoteDescriptionSet: Boolean = false
    private var startShareJob: Job? = null
    private var reverseRequestTimeoutJob: Job? = null
    private var shareNegotiationTimeoutJob: Job? = null

    /**
     * Null while no share is being started or running.
     */
    private var currentShareMode: ShareMode? = null
    // True while switching over to a reverse share; a HostCaptureInterrupted signal in this window is ignored.
    private var ignoreStopShareDuringReverseTransition: Boolean = false
    // True while a reverse share is waiting for the host's approval; the reverse request timeout checks it.
    private var reverseApprovalPending: Boolean = false
    // Consecutive auto-retry attempts after a host capture interruption during reverse mirroring.
    private var hostCaptureInterruptedRetryCount: Int = 0
    private var hostCaptureInterruptedRetryJob: Job? = null

    private fun handleVideoQualityRequest(qualityName: String) {
        val requestedProfile = VideoQualityProfile.fromWireName(qualityName)
        println("CLIENT_CONTROLLER: Host requested $qualityName video quality -> $requestedProfile")
        // Applied asynchronously. A failure is only logged, and UI state is left unchanged.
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
    private fun handleHostDroppedSession() {
        println("CLIENT_CONTROLLER: Host dropped this session — ending it and going home")
        endSession("Lost connection to the panel. Please connect again.")
    }

    private fun handleHostCaptureInterruptedSignal() {
        println("CLIENT_CONTROLLER: Received HostCaptureInterrupted from host (retryCount=$hostCaptureInterruptedRetryCount)")
        // Capture whether this interruption landed during the reverse-mirror flow BEFORE we stop.
        val wasInReverseFlow = isReverseFlowActiveOrPending()

        // Always abandon any previously scheduled retry job — the new interrupt supersedes it.
        hostCaptureInterruptedRetryJob?.cancel()
        hostCaptureInterruptedRetryJob = null

        // While the host's approval is still pending and no retry is running, the reverse
        // request timeout is left to handle it.
        if (reverseApprovalPending && hostCaptureInterruptedRetryCount == 0) {
            println("CLIENT_CONTROLLER: HostCaptureInterrupted arrived while reverse approval is pending and no retry is active; deferring to natural timeout")
            return
        }

        if (ignoreStopShareDuringReverseTransition) {
            println("CLIENT_CONTROLLER: HostCaptureInterrupted arrived during reverse transition; treating as no-op")
            return
        }

        stopShare()

        if (!wasInReverseFlow) {
            // Upload-to-host interruption — no retry logic needed.
            hostCaptureInterruptedRetryCount = 0
            return
        }

        // Reverse-flow interruption. Check retry budget before scheduling.
        if (hostCaptureInterruptedRetryCount >= 2) {
            println("CLIENT_CONTROLLER: HostCaptureInterrupted retry budget exhausted; showing manual-retry toast")
            hostCaptureInterruptedRetryCount = 0
            showStatusToast("Host screen is unavailable right now. Tap start to try again.")
            return
        }

        hostCaptureInterruptedRetryCount++
        showStatusToast("Host screen capture was interrupted. Reconnecting…")

        hostCaptureInterruptedRetryJob = scope.launch {
            // Wait 1.5 s before retrying. A newer interruption cancels this job first, so only the
            // latest pending retry runs.
            delay(1500L)
            // Check transport is still up before retrying.
            val transportAlive = canSendFailureToHost() && _state.value.connectionState != ClientConnectionState.Idle
            if (!transportAlive) {
                println("CLIENT_CONTROLLER: Skipping HostCaptureInterrupted retry — transport not connected")
                return@launch
            }
            // The count was raised before launch, so this logs #1 and #2.
            println("CLIENT_CONTROLLER: Auto-retry #${hostCaptureInterruptedRetryCount} for reverse mirroring after host capture interruption")
            startReverseMirroring()
        }
    }

    private fun handleSignalingError(reason: String) {
        println("CLIENT_CONTROLLER: Received signaling error: $reason")
        // A host-gone error ends the session before any per-mode handling. Order matters:
        // blocked-casting errors come before the mode checks, and a reverse flow is checked before
        // an upload share.
        if (isHostGoneError(reason)) {
            println("CLIENT_CONTROLLER: Host is gone ($reason) — returning to the home screen")
            handleHostDroppedSession()
            return
        }
        if (isScreenCastingBlockedError(reason)) {
            stopShare()
            showBlockedCastingToast("Screen casting is blocked for your device. Ask the host to allow casting.")
            return
        }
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

        // Fallback when no share mode claims the error: the connection stays Connected and only
        // the capture state shows the error.
        _state.update { current ->
            current.copy(
                connectionState = ClientConnectionState.Connected,
                screenCaptureState = ScreenCaptureState.Error(reason)
            )
        }
    }

    /**
     * Drops the reverse attempt and its peer connection but keeps the session Connected. The
     * negotiation timers are not touched here.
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
                remoteVideoTrack = null,
                isReverseShareActive = false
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

    private fun clearShareNegotiationTimeout() {
        shareNegotiationTimeoutJob?.cancel()
        shareNegotiationTimeoutJob = null
    }

    private fun startReverseRequestTimeout() {
        // Any earlier timer is cancelled first, so at most one reverse request timeout runs at a
        // time.
        clearReverseRequestTimeout()
        reverseRequestTimeoutJob = scope.launch {
            delay(REVERSE_REQUEST_TIMEOUT_MS)
            // Fires only if approval is still pending after 12 s. Once approval has been cleared,
            // the stale timer does nothing.
            if (!reverseApprovalPending) return@launch
            println("CLIENT_CONTROLLER: Reverse share approval timed out")
            handleReverseFailure(
                message = "Reverse casting could not start in time. Please try again.",
                notifyHost = true
            )
        }
    }

    private fun startShareNegotiationTimeout(mode: ShareMode) {
        // Replaces any earlier negotiation timer, so only the latest share start can time out.
        clearShareNegotiationTimeout()
        shareNegotiationTimeoutJob = scope.launch {
            delay(SHARE_NEGOTIATION_TIMEOUT_MS)
            // A timer left over from an earlier share in another mode must not fail the current
            // one.
            if (currentShareMode != mode) return@launch
            when (mode) {
                ShareMode.UploadToHost -> {
                    // A set remote description means forward negotiation got past the offer/answer
                    // stage, so no timeout fires.
                    if (remoteDescriptionSet) return@launch
                    println("CLIENT_CONTROLLER: Forward share negotiation timed out")
                    failForwardShareStart(
                        message = "Screen casting could not start in time. Please try again.",
                        notifyHost = true
                    )
                }
                ShareMode.ReverseFromHost -> {
                    val current = _state.value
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

    private enum class ShareMode { UploadToHost, ReverseFromHost }

    companion object {
        /**
         * The approval wait (12 s) is shorter than the full negotiation window (15 s).
         */
        private const val REVERSE_REQUEST_TIMEOUT_MS = 12_000L
        private const val SHARE_NEGOTIATION_TIMEOUT_MS = 15_000L
    }

    private fun showStatusToast(message: String) {
        // Delegate to the same status/error toast channel.
        showBlockedCastingToast(message)
    }

}

package com.jalvetor.sharex.share.client

import androidx.compose.runtime.internal.StabilityInferred
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.currentTimeMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class DefaultClientController(
    internal val scope: CoroutineScope,
    internal val webRtcEngine: WebRtcEngine,
) : ClientController {
    enum class ShareMode {
        UploadToHost,
        ReverseFromHost,
    }

    internal val _state = MutableStateFlow(ClientUiState())

    private var startShareJob: Job? = null

    private val startShareMutex = Mutex()

    internal var grantedPermission: ScreenCapturePermissionData? = null

    internal var currentShareMode: ShareMode? = null

    private var shouldRestoreForwardShareOnReverseBlock: Boolean = false

    private var permissionBeforeReverseAttempt: ScreenCapturePermissionData? = null

    private var forwardShareStoppedAtMs: Long = 0

    private var permissionBeforeForwardShareStop: ScreenCapturePermissionData? = null

    private var ignoreStopShareDuringReverseTransition: Boolean = false

    private var reverseApprovalPending: Boolean = false

    private var hostCaptureInterruptedRetryCount: Int = 0

    private var hostCaptureInterruptedRetryJob: Job? = null
    private fun failForwardShareStart(message: String, notifyHost: Boolean) {
        // A blank message is replaced with a default before enrichment, so the toast and the host
        // notification always have text.
        val msg = enrichRemoteTimeoutMessageIfNeeded(
            message.ifBlank { "Screen casting could not start in time. Please try again." },
            ShareMode.UploadToHost,
        )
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
                pendingShareRequestId = null,
                reverseMirroringRequested = false,
            )
        }
        showStatusToast(msg)
        if (notifyHost) {
            // The host is notified asynchronously, after local teardown and the toast.
            scope.launch { notifyHostForwardFailure(msg) }
        }
    }

    private fun handleReverseFailure(message: String, notifyHost: Boolean) {
        // Auto-retry path for host-side interruptions.
        if (hostCaptureInterruptedRetryCount == 1) {
            handleAutoRetryReverseFailure(notifyHost = notifyHost, giveUp = false)
            return
        }

        if (hostCaptureInterruptedRetryCount >= 2) {
            handleAutoRetryReverseFailure(notifyHost = notifyHost, giveUp = true)
            return
        }

        val msg = enrichRemoteTimeoutMessageIfNeeded(
            message.ifBlank { "Reverse casting could not start in time. Please try again." },
            ShareMode.ReverseFromHost,
        )
        val currentState = _state.value
        val forwardShareActiveNow = currentState.connectionState == ClientConnectionState.Sharing ||
            currentState.screenCaptureState == ScreenCaptureState.Capturing
        val reverseFlowStarted =
            currentShareMode == ShareMode.ReverseFromHost ||
                currentState.connectionState == ClientConnectionState.Receiving ||
                currentState.reverseMirroringRequested

        // These must be read before clearReverseFallbackState() below clears both fields;
        // otherwise the forward-share restore would never run.
        val shouldRestoreForwardShare = shouldRestoreForwardShareOnReverseBlock
        val savedPermission = permissionBeforeReverseAttempt
        // Reconnect only when forward sharing was active before the reverse attempt and has not
        // survived it.
        val needsForwardReconnect = shouldRestoreForwardShare && !forwardShareActiveNow

        clearNegotiationTimeouts()
        if (reverseFlowStarted) {
            stopReverseAttemptKeepingCapture()
        } else {
            // Keep the mode while forward sharing is still running so it is not treated as idle.
            if (!forwardShareActiveNow) {
                currentShareMode = null
            }
            _state.update {
                // Forward sharing survived, so only the reverse request fields are cleared and the
                // connection and capture state stay as they are.
                if (forwardShareActiveNow) {
                    it.copy(
                        pendingShareRequestId = null,
                        reverseMirroringRequested = false,
                    )
                } else {
                    it.copy(
                        connectionState = currentConnectionStateAfterFailedStart(),
                        screenCaptureState = ScreenCaptureState.Idle,
                        pendingShareRequestId = null,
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
        // Runs last, after local state is reset and the host has been notified, so startShare()
        // begins from a clean state.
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
        clearNegotiationTimeouts()
        if (isReverseFlowActiveOrPending()) {
            // Stop the reverse attempt but keep the local capture for the retry.
            stopReverseAttemptKeepingCapture()
        } else {
            // No reverse session is active; only reset the pending request state.
            _state.update {
                it.copy(
                    pendingShareRequestId = null,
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

        // Cancel any earlier continuation so at most one delayed retry is pending.
        hostCaptureInterruptedRetryJob?.cancel()
        hostCaptureInterruptedRetryJob = null

        if (giveUp) {
            println("CLIENT_CONTROLLER: Auto-retry budget exhausted after $hostCaptureInterruptedRetryCount attempt(s); showing give-up toast")
            hostCaptureInterruptedRetryCount = 0
            showStatusToast("Host screen is unavailable right now. Tap start to try again.")
            return
        }

        // Incremented before launching, so the continuation log shows the updated attempt number.
        hostCaptureInterruptedRetryCount += 1
        showStatusToast("Host screen capture was interrupted. Reconnecting…")
        hostCaptureInterruptedRetryJob = scope.launch {
            delay(1_500)
            // The connection may have dropped during the 1.5 s delay; in that case the retry is
            // abandoned without resetting the counter.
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
        hostCaptureInterruptedRetryJob?.cancel()
        hostCaptureInterruptedRetryJob = null
        hostCaptureInterruptedRetryCount = 0
    }

    private fun restoreForwardShareAfterReverseBlocked(permissionSnapshot: ScreenCapturePermissionData?) {
        scope.launch {
            // Give start-share request path priority if it is already running.
            var waitTicks = 0
            // Waits at most 10 × 50 ms (about 500 ms) for an in-flight start-share, then continues
            // anyway.
            while ((startShareJob?.isActive == true || startShareMutex.isLocked) && waitTicks < 10) {
                delay(50)
                waitTicks += 1
            }

            // Verify peer is still actively connected for reconnect attempts.
            if (_state.value.connectionState != ClientConnectionState.Connected) {
                return@launch
            }

            // A null snapshot leaves the currently granted permission in place.
            if (permissionSnapshot != null) {
                grantedPermission = permissionSnapshot
                webRtcEngine.setScreenCapturePermission(permissionSnapshot)
            }

            // Up to 4 attempts 120 ms apart. Stops once sharing or capturing, while a start job is
            // still running, or when the peer is no longer Connected.
            repeat(4) {
                startShare()
                delay(120)

                val refreshedState = _state.value
                val isForwardShareRestored =
                    refreshedState.connectionState == ClientConnectionState.Sharing ||
                        refreshedState.screenCaptureState == ScreenCaptureState.Capturing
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
     * Shared reset after every reverse outcome: cancels the reverse request timeout and drops all
     * restore and transition flags.
     */
    internal fun clearReverseFallbackState() {
        clearReverseRequestTimeout()
        shouldRestoreForwardShareOnReverseBlock = false
        permissionBeforeReverseAttempt = null
        ignoreStopShareDuringReverseTransition = false
        reverseApprovalPending = false
    }

    private fun markForwardShareStopContext(permissionSnapshot: ScreenCapturePermissionData?) {
        // A value of 0 means no forward-share stop has been recorded (see
        // clearForwardShareStopContext).
        forwardShareStoppedAtMs = currentTimeMillis()
        permissionBeforeForwardShareStop = permissionSnapshot
    }

    private fun clearForwardShareStopContext() {
        forwardShareStoppedAtMs = 0
        permissionBeforeForwardShareStop = null
    }
}

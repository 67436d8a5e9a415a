/*
 * Retries the signaling transport after a drop, one attempt per loop pass, until it reconnects,
 * the attempt limit is hit, the transport is replaced, a manual disconnect is requested, or the
 * host app is reported gone. The attempt counter lives on the controller, so a run starting with
 * it already at maxAttempts gives up without retrying.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import kotlinx.coroutines.delay

/** Bounded reconnect loop when signaling drops */
internal class SignalingTransportDropRecovery(
    private val isCurrentTransport: () -> Boolean,
    private val controller: DefaultClientController,
    private val maxAttempts: Int,
    private val reason: String,
    private val isTransportConnected: () -> Boolean,
    private val isHostAppGone: () -> Boolean,
    private val onGiveUp: (() -> Unit)?,
    private val fallbackState: ClientConnectionState,
    private val reconnect: suspend () -> Unit,
) {

    internal suspend fun run() {
        while (true) {
            // Checked before each attempt: with maxAttempts 3 and the counter at 3, no fourth
            // reconnect is made.
            if (!isCurrentTransport() ||
                controller.manualDisconnectRequested ||
                controller.signalingTransportRecoveryAttempts >= maxAttempts
            ) {
                // The session is ended only if this transport is still current and no manual
                // disconnect was asked.
                if (isCurrentTransport() && !controller.manualDisconnectRequested) {
                    println("CLIENT_CONTROLLER: Signaling transport recovery exhausted, ending session")
                    controller.clearSignalingTransportRecovery(cancelJob = false)
                    // A supplied onGiveUp replaces the default of stopping with fallbackState and
                    // resuming discovery.
                    if (onGiveUp != null) {
                        onGiveUp.invoke()
                    } else {
                        controller.stopShareForConnectionLoss(fallbackState)
                        controller.resumeDiscovery()
                    }
                } else {
                    controller.clearSignalingTransportRecovery(cancelJob = false)
                }
                return
            }

            // Incremented before the delay, so attempts are numbered 1 to maxAttempts.
            val attempt = controller.signalingTransportRecoveryAttempts + 1
            controller.signalingTransportRecoveryAttempts = attempt
            val delayMs = controller.signalingTransportRetryDelayMs(attempt)
            delay(delayMs)
            println(
                "CLIENT_CONTROLLER: Recovering signaling transport ($attempt/$maxAttempts) after: $reason"
            )
            // Failures are only logged; the checks below decide whether to stop or loop again.
            runCatching { reconnect() }
                .onFailure { error ->
                    println("CLIENT_CONTROLLER: Signaling transport reconnect attempt failed: ${error.message}")
                }

            // Rechecked because the transport may have been replaced during the delay or
            // reconnect.
            if (!isCurrentTransport() || controller.manualDisconnectRequested) {
                controller.clearSignalingTransportRecovery(cancelJob = false)
                return
            }
            if (isTransportConnected()) {
                println("CLIENT_CONTROLLER: Signaling transport recovered")
                controller.clearSignalingTransportRecovery(cancelJob = false)
                return
            }
            // Ends at once with Idle, skipping onGiveUp and any remaining attempts.
            if (isHostAppGone()) {
                println("CLIENT_CONTROLLER: Host app is not running (connection refused), ending session")
                controller.clearSignalingTransportRecovery(cancelJob = false)
                controller.stopShareForConnectionLoss(ClientConnectionState.Idle)
                controller.resumeDiscovery()
                return
            }
        }
    }
}

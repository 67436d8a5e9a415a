/*
 * Reacts to each connection-state change of one direct signaling client by driving the shared
 * DefaultClientController. Emissions are ignored once the controller has moved to a different
 * client. On Connected it clears manual-disconnect and recovery flags, then either resumes an
 * awaited session or waits for host approval under a join timeout. Error and Idle cancel that
 * timeout and pass the drop to the controller's recovery handler; if the handler declines, the
 * share stops and discovery resumes.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import kotlinx.coroutines.flow.FlowCollector

/**
 * State collector for direct/LAN signaling client connections.
 */
internal class DirectConnectionStateCollector(
    private val controller: DefaultClientController,
    private val client: SignalingClient,
    private val normalizedUrl: String,
) : FlowCollector<SignalingClient.ConnectionState> {

    override suspend fun emit(connectionState: SignalingClient.ConnectionState) {
        // Identity check (!==) stops a collector left over from a replaced client from changing
        // controller state for the client now in use.
        if (controller.signalingClient !== client) return
        println("CLIENT_CONTROLLER: SignalingClient state changed to: $connectionState")
        when (connectionState) {
            is SignalingClient.ConnectionState.Connected -> {
                controller.manualDisconnectRequested = false
                controller.clearSignalingTransportRecovery()
                // Both conditions must hold to skip the approval wait; otherwise the connection is
                // treated as a fresh join.
                if (controller.awaitingTransportSessionResume && controller.hasRecoverableActiveSession()) {
                    println("CLIENT_CONTROLLER: Transport reconnected during active session; resuming without waiting for another approval message")
                    controller.handleConnectionApproved()
                } else {
                    println("CLIENT_CONTROLLER: Transport connected, waiting for host approval")
                    controller.moveToConnectingUnlessSessionApproved()
                    // The timeout is started for this exact client and normalized URL.
                    controller.startDirectJoinTimeout(client, normalizedUrl)
                }
            }
            is SignalingClient.ConnectionState.Connecting -> {
                println("CLIENT_CONTROLLER: State -> Connecting")
                controller.moveToConnectingUnlessSessionApproved()
            }
            is SignalingClient.ConnectionState.Error -> {
                // Cancelling and clearing the join timeout first keeps it from firing for a
                // transport that has already dropped.
                controller.directJoinTimeoutJob?.cancel()
                controller.directJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Error: ${connectionState.message}")
                val handled = controller.handleSignalingTransportDrop(
                    connectionState.message,
                    directHandledRetry(client),
                    { controller.signalingClient === client && !controller.isUsingRemote },
                    {
                        // These lambdas run when the handler calls them, not now; this second one
                        // also requires the client to be Connected again at that moment.
                        controller.signalingClient === client &&
                            !controller.isUsingRemote &&
                            client.state.value is SignalingClient.ConnectionState.Connected
                    },
                    ClientConnectionState.Error(connectionState.message)
                )
                // A false result means the handler took no recovery path, so the share is stopped
                // with the error message and discovery restarts.
                if (!handled) {
                    controller.stopShareForConnectionLoss(ClientConnectionState.Error(connectionState.message))
                    controller.resumeDiscovery()
                }
            }
            is SignalingClient.ConnectionState.Idle -> {
                controller.directJoinTimeoutJob?.cancel()
                controller.directJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Idle")
                // This follows the same path as Error, but with a fixed message, the Idle retry
                // and Idle as the reported state.
                val handled = controller.handleSignalingTransportDrop(
                    "Signaling transport closed",
                    directHandledRetryIdle(client),
                    { controller.signalingClient === client && !controller.isUsingRemote },
                    {
                        controller.signalingClient === client &&
                            !controller.isUsingRemote &&
                            client.state.value is SignalingClient.ConnectionState.Connected
                    },
                    ClientConnectionState.Idle
                )
                if (!handled) {
                    controller.stopShareForConnectionLoss(ClientConnectionState.Idle)
                    controller.resumeDiscovery()
                }
            }
        }
    }
}

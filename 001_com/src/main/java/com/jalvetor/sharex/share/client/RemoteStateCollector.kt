/*
 * Turns connection-state changes of one remote signaling client into controller state. A
 * connection either waits for the host to confirm the join or resumes a recoverable session. An
 * error or closure either starts transport recovery or stops sharing and returns to discovery.
 * Each instance is bound to the client and PIN it was built with, and it drops every emission once
 * the controller holds a different client.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import kotlinx.coroutines.flow.FlowCollector

internal class RemoteStateCollector(
    private val controller: DefaultClientController,
    private val client: RemoteSignalingClient,
    private val hostPin: String?,
) : FlowCollector<RemoteSignalingClient.ConnectionState> {
    override suspend fun emit(value: RemoteSignalingClient.ConnectionState) {
        // Drops late emissions from a replaced client, which would otherwise overwrite the state
        // of the current connection.
        if (controller.remoteSignalingClient != client) return
        println("CLIENT_CONTROLLER: Remote SignalingClient state changed to: $value")
        when (value) {
            is RemoteSignalingClient.ConnectionState.Connected -> {
                // A successful connect clears the manual-disconnect flag and any pending transport
                // recovery before deciding whether to resume.
                controller.manualDisconnectRequested = false
                controller.clearSignalingTransportRecovery()
                // If the transport dropped mid-session and the session can still be recovered,
                // approval is applied at once instead of waiting for the host to send
                // ConnectionApproved again.
                if (controller.awaitingTransportSessionResume && controller.hasRecoverableActiveSession()) {
                    println("CLIENT_CONTROLLER: Remote transport reconnected during active session; resuming without waiting for another approval message")
                    controller.handleConnectionApproved()
                    return
                }
                println("CLIENT_CONTROLLER: Transport connected (Remote), waiting for host join confirmation")
                controller.moveToConnectingUnlessSessionApproved()
                // Starts a join timer for this client and PIN; the Error and Idle branches cancel
                // it.
                controller.startRemoteJoinTimeout(client, hostPin)
            }

            is RemoteSignalingClient.ConnectionState.Connecting -> {
                println("CLIENT_CONTROLLER: State -> Connecting (Remote)")
                controller.moveToConnectingUnlessSessionApproved()
            }

            is RemoteSignalingClient.ConnectionState.Error -> {
                controller.remoteJoinTimeoutJob?.cancel()
                controller.remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Error (Remote): ${value.message}")
                // A wrong-PIN error is treated as a rejection only when a PIN was supplied, and it
                // returns before any transport recovery is tried.
                if (!hostPin.isNullOrBlank() && controller.isIncorrectPinError(value.message)) {
                    println("CLIENT_CONTROLLER: Remote PIN validation failed")
                    controller.handleConnectionRejected(value.message)
                    return
                }
                // Recovery reconnects with a reset retry count. When invoked, the lambdas re-read
                // the controller to check that this client is still current and remote. Recovery
                // is cancelled once the client reports Connected.
                val handledSignalingDrop = controller.handleSignalingTransportDrop(
                    reason = value.message,
                    connectAction = { client.connect(resetRetryCount = true) },
                    isClientAlive = { controller.remoteSignalingClient == client && controller.isUsingRemote },
                    shouldCancelRecovery = {
                        controller.remoteSignalingClient == client &&
                            controller.isUsingRemote &&
                            client.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    finalState = ClientConnectionState.Error(value.message),
                )
                // A false result means recovery was not taken on, so sharing stops with the error
                // state and discovery resumes.
                if (!handledSignalingDrop) {
                    controller.stopShareForConnectionLoss(ClientConnectionState.Error(value.message))
                    controller.resumeDiscovery()
                }
            }

            is RemoteSignalingClient.ConnectionState.Idle -> {
                controller.remoteJoinTimeoutJob?.cancel()
                controller.remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Idle (Remote)")
                // Same recovery path as the Error branch, with a fixed reason and Idle as the
                // final state.
                val handledSignalingDrop = controller.handleSignalingTransportDrop(
                    reason = "Remote signaling transport closed",
                    connectAction = { client.connect(resetRetryCount = true) },
                    isClientAlive = { controller.remoteSignalingClient == client && controller.isUsingRemote },
                    shouldCancelRecovery = {
                        controller.remoteSignalingClient == client &&
                            controller.isUsingRemote &&
                            client.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    finalState = ClientConnectionState.Idle,
                )
                if (!handledSignalingDrop) {
                    controller.stopShareForConnectionLoss(ClientConnectionState.Idle)
                    controller.resumeDiscovery()
                }
            }
        }
    }
}

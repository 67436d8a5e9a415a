/*
 * Starts the signaling connection and maps each transport state of the given client onto the
 * controller's session state. Discovery is stopped first, connect is called, and then the state
 * flow is collected until it ends. Updates are ignored once signalingClient refers to a different
 * client. On Idle or Error, the join timeout is cancelled; sharing stops and discovery resumes
 * unless the lost-LAN-host path has already ended the session.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState
import kotlinx.coroutines.Job

internal suspend fun DefaultClientController.collectDirectState(
    client: SignalingClient,
    normalizedUrl: String,
    resume: Boolean
) {
    println("CLIENT_CONTROLLER: Calling client.connect(resume=$resume)")
    // Stopping discovery is best effort; a failure does not block connecting
    runCatching { discoveryService.stopDiscovery() }
    client.connect(resume = resume)
    client.state.collect { connectionState ->
        if (signalingClient !== client) {
            return@collect
        }
        println("CLIENT_CONTROLLER: SignalingClient state changed to: $connectionState")
        when (connectionState) {
            is SignalingClient.ConnectionState.Idle -> {
                directJoinTimeoutJob?.cancel()
                directJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Idle")
                // When endSessionForLostLanHost returns true, it has handled the loss itself, so
                // the generic stop-and-rediscover path is skipped.
                if (endSessionForLostLanHost(client).not()) {
                    stopShareForConnectionLoss(ClientConnectionState.Idle)
                    resumeDiscovery()
                }
            }

            is SignalingClient.ConnectionState.Connecting -> {
                println("CLIENT_CONTROLLER: State -> Connecting")
                moveToConnectingUnlessSessionApproved()
            }

            is SignalingClient.ConnectionState.Connected -> {
                manualDisconnectRequested = false
                clearSignalingTransportRecovery()
                // If the transport dropped during a session that can still be recovered, the
                // session resumes at once rather than waiting for a new approval.
                if (awaitingTransportSessionResume && hasRecoverableActiveSession()) {
                    println("CLIENT_CONTROLLER: Transport reconnected during active session; resuming without waiting for another approval message")
                    handleConnectionApproved()
                } else {
                    println("CLIENT_CONTROLLER: Transport connected, waiting for host approval")
                    moveToConnectingUnlessSessionApproved()
                    // The timeout is bound to this client and URL; the Idle and Error branches
                    // cancel it.
                    startDirectJoinTimeout(
                        client = client,
                        targetUrl = normalizedUrl
                    )
                }
            }

            is SignalingClient.ConnectionState.Error -> {
                // This cancels the pending join timeout so it cannot fire after the connection has
                // already failed.
                directJoinTimeoutJob?.cancel()
                directJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Error: ${connectionState.message}")
                if (endSessionForLostLanHost(client).not()) {
                    stopShareForConnectionLoss(
                        ClientConnectionState.Error(connectionState.message)
                    )
                    resumeDiscovery()
                }
            }
        }
    }
}

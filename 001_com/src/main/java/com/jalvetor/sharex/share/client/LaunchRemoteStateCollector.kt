package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientConnectionState

/**
 * Connects the given remote client and reacts to each of its state changes until the collecting
 * coroutine is cancelled; a blank or null hostPin disables the wrong-PIN shortcut. resume is
 * passed to the first join.
 */
internal suspend fun DefaultClientController.collectRemoteState(
    remoteClient: RemoteSignalingClient,
    hostPin: String?,
    resume: Boolean
) {
    println("CLIENT_CONTROLLER: Calling remote client.connect(resume=$resume)")
    // Discovery is stopped before connecting; a failure here is ignored so it can never block the
    // remote connection.
    runCatching { discoveryService.stopDiscovery() }
    remoteClient.connect(resume = resume)
    // Subscribe after connect(); the state flow still delivers its current value, so the first
    // state is not missed.
    remoteClient.state.collect { connState ->
        if (remoteSignalingClient != remoteClient) {
            return@collect
        }

        println("CLIENT_CONTROLLER: Remote SignalingClient state changed to: $connState")
        when (connState) {
            is RemoteSignalingClient.ConnectionState.Connecting -> {
                println("CLIENT_CONTROLLER: State -> Connecting (Remote)")
                moveToConnectingUnlessSessionApproved()
            }

            is RemoteSignalingClient.ConnectionState.Connected -> {
                // A successful connection clears any earlier manual-disconnect flag and pending
                // transport recovery before deciding how to proceed.
                manualDisconnectRequested = false
                clearSignalingTransportRecovery()
                // An interrupted session resumes directly; otherwise wait for the host to confirm the join.
                if (
                    awaitingTransportSessionResume &&
                    hasRecoverableActiveSession()
                ) {
                    println("CLIENT_CONTROLLER: Remote transport reconnected during active session; resuming without waiting for another approval message")
                    handleConnectionApproved()
                } else {
                    println("CLIENT_CONTROLLER: Transport connected (Remote), waiting for host join confirmation")
                    moveToConnectingUnlessSessionApproved()
                    startRemoteJoinTimeout(remoteClient, hostPin)
                }
            }

            is RemoteSignalingClient.ConnectionState.Error -> {
                // Any pending join timeout is cancelled first so it cannot fire after the error
                // has been handled.
                remoteJoinTimeoutJob?.cancel()
                remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Error (Remote): ${connState.message}")
                // A wrong PIN is not a transient network error, so bypass the
                // transport-drop retry loop entirely.
                if (!hostPin.isNullOrBlank() && isIncorrectPinError(connState.message)) {
                    println("CLIENT_CONTROLLER: Remote PIN validation failed")
                    handleConnectionRejected(connState.message)
                    return@collect
                }
                // Returns whether the drop is handled (a reconnect under way, or a stale transport
                // or a requested disconnect ignored); the lambdas let recovery stop once this
                // client is replaced or the remote path is abandoned.
                val handled = handleSignalingTransportDrop(
                    reason = connState.message,
                    reconnect = { remoteClient.connect() },
                    isCurrentTransport = {
                        remoteSignalingClient == remoteClient && isUsingRemote
                    },
                    isTransportConnected = {
                        remoteSignalingClient == remoteClient &&
                            isUsingRemote &&
                            remoteClient.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    fallbackState = ClientConnectionState.Error(connState.message)
                )
                // Only when recovery is not attempted does the share end and discovery restart.
                if (!handled) {
                    stopShareForConnectionLoss(
                        ClientConnectionState.Error(connState.message)
                    )
                    resumeDiscovery()
                }
            }

            is RemoteSignalingClient.ConnectionState.Idle -> {
                // Idle is handled like an error drop, but ends in the Idle state rather than
                // Error.
                remoteJoinTimeoutJob?.cancel()
                remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Idle (Remote)")
                val handled = handleSignalingTransportDrop(
                    reason = "Remote signaling transport closed",
                    reconnect = { remoteClient.connect() },
                    isCurrentTransport = {
                        remoteSignalingClient == remoteClient && isUsingRemote
                    },
                    isTransportConnected = {
                        remoteSignalingClient == remoteClient &&
                            isUsingRemote &&
                            remoteClient.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    fallbackState = ClientConnectionState.Idle
                )
                if (!handled) {
                    stopShareForConnectionLoss(ClientConnectionState.Idle)
                    resumeDiscovery()
                }
            }
        }
    }
}

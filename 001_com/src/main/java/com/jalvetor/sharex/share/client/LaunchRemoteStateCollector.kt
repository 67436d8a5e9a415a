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
    val owner = this
    println("CLIENT_CONTROLLER: Calling remote client.connect(resume=$resume)")
    // Discovery is stopped before connecting; a failure here is ignored so it can never block the
    // remote connection.
    runCatching { owner.discoveryService.stopDiscovery() }
    remoteClient.connect(resume = resume)
    // Subscribe after connect(); the state flow still delivers its current value, so the first
    // state is not missed.
    remoteClient.state.collect { connState ->
        if (owner.remoteSignalingClient != remoteClient) {
            return@collect
        }

        println("CLIENT_CONTROLLER: Remote SignalingClient state changed to: $connState")
        when (connState) {
            is RemoteSignalingClient.ConnectionState.Connecting -> {
                println("CLIENT_CONTROLLER: State -> Connecting (Remote)")
                owner.moveToConnectingUnlessSessionApproved()
            }

            is RemoteSignalingClient.ConnectionState.Connected -> {
                // A successful connection clears any earlier manual-disconnect flag and pending
                // transport recovery before deciding how to proceed.
                owner.manualDisconnectRequested = false
                owner.clearSignalingTransportRecovery()
                // An interrupted session resumes directly; otherwise wait for the host to confirm the join.
                if (
                    owner.awaitingTransportSessionResume &&
                    owner.hasRecoverableActiveSession()
                ) {
                    println("CLIENT_CONTROLLER: Remote transport reconnected during active session; resuming without waiting for another approval message")
                    owner.handleConnectionApproved()
                } else {
                    println("CLIENT_CONTROLLER: Transport connected (Remote), waiting for host join confirmation")
                    owner.moveToConnectingUnlessSessionApproved()
                    owner.startRemoteJoinTimeout(remoteClient, hostPin)
                }
            }

            is RemoteSignalingClient.ConnectionState.Error -> {
                // Any pending join timeout is cancelled first so it cannot fire after the error
                // has been handled.
                owner.remoteJoinTimeoutJob?.cancel()
                owner.remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Error (Remote): ${connState.message}")
                // A wrong PIN is not a transient network error, so bypass the
                // transport-drop retry loop entirely.
                if (!hostPin.isNullOrBlank() && owner.isIncorrectPinError(connState.message)) {
                    println("CLIENT_CONTROLLER: Remote PIN validation failed")
                    owner.handleConnectionRejected(connState.message)
                    return@collect
                }
                // Returns whether a reconnect attempt is under way; the lambdas let recovery stop
                // once this client is replaced or the remote path is abandoned.
                val recovering = owner.handleSignalingTransportDrop(
                    reason = connState.message,
                    reconnect = { remoteClient.connect() },
                    isCurrentTransport = {
                        owner.remoteSignalingClient == remoteClient && owner.isUsingRemote
                    },
                    isTransportConnected = {
                        owner.remoteSignalingClient == remoteClient &&
                            owner.isUsingRemote &&
                            remoteClient.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    fallbackState = ClientConnectionState.Error(connState.message)
                )
                // Only when recovery is not attempted does the share end and discovery restart.
                if (!recovering) {
                    owner.stopShareForConnectionLoss(
                        ClientConnectionState.Error(connState.message)
                    )
                    owner.resumeDiscovery()
                }
            }

            is RemoteSignalingClient.ConnectionState.Idle -> {
                // Idle is handled like an error drop, but ends in the Idle state rather than
                // Error.
                owner.remoteJoinTimeoutJob?.cancel()
                owner.remoteJoinTimeoutJob = null
                println("CLIENT_CONTROLLER: State -> Idle (Remote)")
                val recovering = owner.handleSignalingTransportDrop(
                    reason = "Remote signaling transport closed",
                    reconnect = { remoteClient.connect() },
                    isCurrentTransport = {
                        owner.remoteSignalingClient == remoteClient && owner.isUsingRemote
                    },
                    isTransportConnected = {
                        owner.remoteSignalingClient == remoteClient &&
                            owner.isUsingRemote &&
                            remoteClient.state.value is RemoteSignalingClient.ConnectionState.Connected
                    },
                    fallbackState = ClientConnectionState.Idle
                )
                if (!recovering) {
                    owner.stopShareForConnectionLoss(ClientConnectionState.Idle)
                    owner.resumeDiscovery()
                }
            }
        }
    }
}

/*
 * Routes each signaling message from the client's incoming flow to the matching controller
 * handler, and updates the shared state directly only for Hello. Collection is sequential, so
 * messages are handled one at a time in arrival order. The exceptions are BYOM offers and ICE
 * candidates, which are launched on the controller's scope so the collector does not wait for
 * them. Message types not listed are dropped.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Suspends the caller until client.incoming completes or the calling coroutine is cancelled.
 */
internal suspend fun DefaultClientController.collectDirectIncoming(client: SignalingClient) {
    client.incoming.collect { message ->
    println("CLIENT_CONTROLLER: Received signaling message: ${message::class.simpleName}")
    when (message) {
        // A blank client name keeps the room name already shown
        is SignalingMessage.Hello -> _state.update { state ->
            state.copy(connectedRoomName = message.clientName.ifBlank { state.connectedRoomName })
        }
        is SignalingMessage.ConnectionApproved -> handleConnectionApproved()
        is SignalingMessage.ConnectionRejected -> handleConnectionRejected(message.message)
        is SignalingMessage.StartShare -> {
            println("CLIENT_CONTROLLER: Received StartShare from host")
            startShare()
        }
        is SignalingMessage.Answer -> handleAnswer(message.sdp)
        is SignalingMessage.Ice -> handleRemoteIce(message.candidate)
        is SignalingMessage.ReverseShareApproved -> handleReverseShareApproved()
        is SignalingMessage.RemoteControlApproved -> handleRemoteControlApproved()
        is SignalingMessage.RemoteControlDenied -> handleRemoteControlDenied(message.message)
        is SignalingMessage.StopRemoteControl -> handleStopRemoteControlSignal()
        is SignalingMessage.BYOMDenied -> handleBYOMDenied(message.reason)
        is SignalingMessage.BYOMOffer -> scope.launch { handleBYOMOffer(message.sdp) }
        is SignalingMessage.BYOMIce -> scope.launch { handleBYOMIce(message.candidate) }
        is SignalingMessage.StopBYOM -> handleBYOMStop()
        is SignalingMessage.StopShare -> handleStopShareSignal()
        is SignalingMessage.HostCaptureInterrupted -> handleHostCaptureInterruptedSignal()
        is SignalingMessage.VideoQualityRequest -> handleVideoQualityRequest(message.profile)
        is SignalingMessage.ClientDisconnected -> handleHostDroppedSession()
        is SignalingMessage.Error -> handleSignalingError(message.message)
        else -> Unit
    }
}
}

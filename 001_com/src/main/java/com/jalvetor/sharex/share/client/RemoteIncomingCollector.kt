/*
 * Routes each message from a remote signaling client's incoming flow to the matching
 * DefaultClientController handler. Collection runs in the caller's coroutine and suspends until
 * the flow ends. Handlers therefore run one at a time in arrival order, except the two BYOM cases,
 * which are launched separately.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun DefaultClientController.collectRemoteIncoming(
    client: RemoteSignalingClient,
    hostName: String?,
) {
    client.incoming.collect { msg ->
        println("CLIENT_CONTROLLER: Received remote message: ${msg::class.simpleName}")
        when (msg) {
            is SignalingMessage.Hello -> {
                // The room name comes from the Hello's clientName unless it is blank, then from
                // hostName, then keeps the current value; e.g. a blank name with a null hostName
                // leaves connectedRoomName unchanged.
                _state.update { current ->
                    current.copy(
                        connectedRoomName =
                            msg.clientName.ifBlank { hostName ?: current.connectedRoomName },
                    )
                }
            }

            is SignalingMessage.ConnectionApproved -> handleConnectionApproved()
            is SignalingMessage.ConnectionRejected -> handleConnectionRejected(msg.message)
            SignalingMessage.StartShare -> {
                println("CLIENT_CONTROLLER: Received StartShare from remote host")
                startShare()
            }

            is SignalingMessage.Answer -> handleAnswer(msg.sdp)
            is SignalingMessage.Ice -> handleRemoteIce(msg.candidate)
            SignalingMessage.ReverseShareApproved -> handleReverseShareApproved()
            SignalingMessage.RemoteControlApproved -> handleRemoteControlApproved()
            is SignalingMessage.RemoteControlDenied -> handleRemoteControlDenied(msg.message)
            SignalingMessage.StopRemoteControl -> handleStopRemoteControlSignal()
            is SignalingMessage.BYOMDenied -> handleBYOMDenied(msg.reason)
            is SignalingMessage.BYOMOffer -> scope.launch { handleBYOMOffer(msg.sdp) }
            is SignalingMessage.BYOMIce -> scope.launch { handleBYOMIce(msg.candidate) }
            SignalingMessage.StopBYOM -> handleBYOMStop()
            SignalingMessage.StopShare -> handleStopShareSignal()
            SignalingMessage.HostCaptureInterrupted -> handleHostCaptureInterruptedSignal()
            is SignalingMessage.VideoQualityRequest -> handleVideoQualityRequest(msg.profile)
            SignalingMessage.ClientDisconnected -> handleHostDroppedSession()
            is SignalingMessage.Error -> handleSignalingError(msg.message)
            else -> Unit
        }
    }
}

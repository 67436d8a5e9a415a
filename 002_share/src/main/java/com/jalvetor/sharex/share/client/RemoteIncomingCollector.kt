/*
 * Performs the same dispatch as DirectIncomingCollector, but its log lines are tagged as remote
 * and it takes an optional host name for greetings that carry no client name. Each message maps to
 * one controller call. Camera offer and candidate messages are launched on the controller's scope
 * so emit returns without waiting for them, while all others run inline in arrival order.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * hostName may be null, and it is read only for the Hello fallback.
 */
internal class RemoteIncomingCollector(
    private val controller: DefaultClientController,
    private val hostName: String?,
) : FlowCollector<SignalingMessage> {
    override suspend fun emit(message: SignalingMessage) {
        println("CLIENT_CONTROLLER: Received remote message: ${message::class.simpleName}")
        // For example, a Hello whose clientName is "  " counts as blank under ifBlank's whitespace
        // rule. With hostName "Desk" the state gets "Desk", and with hostName null it gets the
        // current connectedRoomName.
        when (message) {
            is SignalingMessage.Hello -> {
                // A blank client name falls back to the host name, then to the connected room name
                controller._state.update { current ->
                    current.copy(
                        connectedClientName = message.clientName.ifBlank { hostName ?: current.connectedRoomName },
                    )
                }
            }
            is SignalingMessage.ConnectionApproved -> {
                controller.handleConnectionApproved()
            }
            is SignalingMessage.ConnectionRejected -> {
                controller.handleConnectionRejected(message.message)
            }
            is SignalingMessage.StartShare -> {
                println("CLIENT_CONTROLLER: Received StartShare from remote host")
                controller.startShare()
            }
            is SignalingMessage.Answer -> controller.handleAnswer(message.sdp)
            is SignalingMessage.Ice -> controller.handleRemoteIce(message.candidate)
            is SignalingMessage.ReverseShareApproved -> controller.handleReverseShareApproved()
            is SignalingMessage.RemoteControlApproved -> controller.handleRemoteControlApproved()
            is SignalingMessage.RemoteControlDenied -> controller.handleRemoteControlDenied(message.message)
            is SignalingMessage.StopRemoteControl -> controller.handleStopRemoteControlSignal()
            is SignalingMessage.BYOMDenied -> controller.handleBYOMDenied(message.reason)
            is SignalingMessage.BYOMOffer -> {
                // This is launched so emit returns immediately, which means a later message may be
                // handled before this offer's handling completes.
                controller.scope.launch {
                    controller.handleBYOMOffer(message.camId, message.localIceUfrag, message.localIcePwd, message.dtlsFingerprint, message.signalingPort, message.dtlsRole, message.sdpOffer)
                }
            }
            is SignalingMessage.BYOMIce -> {
                // Each candidate runs in its own coroutine, so several may be in flight together
                // with no guaranteed order.
                controller.scope.launch {
                    controller.handleBYOMIce(message)
                }
            }
            is SignalingMessage.StopBYOM -> controller.handleBYOMStop()
            is SignalingMessage.StopShare -> controller.handleStopShareSignal()
            is SignalingMessage.HostCaptureInterrupted -> controller.handleHostCaptureInterruptedSignal()
            is SignalingMessage.VideoQualityRequest -> controller.handleVideoQualityRequest(message.profile)
            is SignalingMessage.ClientDisconnected -> controller.handleHostDroppedSession()
            is SignalingMessage.Error -> controller.handleSignalingError(message.message)
            else -> Unit
        }
    }
}

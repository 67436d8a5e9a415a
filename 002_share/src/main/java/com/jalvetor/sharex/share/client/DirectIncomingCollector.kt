/*
 * Turns each signaling message arriving on a flow into a call on the shared
 * DefaultClientController, and writes the greeting's client name straight into the controller's
 * state. Messages are handled one at a time in arrival order, since each handler is called
 * directly before emit returns. The exceptions are the camera offer and candidate messages, which
 * are launched on the controller's scope and finish on their own schedule.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class DirectIncomingCollector(
    private val controller: DefaultClientController,
) : FlowCollector<SignalingMessage> {
    /**
     * Runs once per message, and the upstream flow stays suspended while it runs, so a slow inline
     * handler delays every later message.
     */
    override suspend fun emit(message: SignalingMessage) {
        println("CLIENT_CONTROLLER: Received signaling message: ${message::class.simpleName}")
        // Any message type without a branch falls to else and is dropped, with only the class-name
        // log line above to show it arrived.
        when (message) {
            is SignalingMessage.Hello -> {
                // A blank client name falls back to the connected room name
                controller._state.update { current ->
                    current.copy(
                        connectedClientName = message.clientName.ifBlank { current.connectedRoomName },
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
                println("CLIENT_CONTROLLER: Received StartShare from host")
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
                // This is launched rather than called so emit returns at once, which means a
                // BYOMIce arriving next may start before this offer's handling has finished.
                controller.scope.launch {
                    controller.handleBYOMOffer(message.camId, message.localIceUfrag, message.localIcePwd, message.dtlsFingerprint, message.signalingPort, message.dtlsRole, message.sdpOffer)
                }
            }
            is SignalingMessage.BYOMIce -> {
                // Each candidate gets its own coroutine, so several candidates may be handled at
                // the same time and in no fixed order.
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

/*
 * Wraps each ICE candidate in an Ice signaling message and sends it through the controller.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.SignalingMessage

import kotlinx.coroutines.flow.FlowCollector

internal class IceCandidateCollector(
    private val controller: DefaultClientController,
) : FlowCollector<IceCandidateData> {
    /**
     * The flow waits for each send to finish before the next candidate, and an exception thrown
     * here ends the collection.
     */
    override suspend fun emit(value: IceCandidateData) {
        println("CLIENT_CONTROLLER: Sending ICE candidate")
        controller.sendMessage(SignalingMessage.Ice(value))
    }
}

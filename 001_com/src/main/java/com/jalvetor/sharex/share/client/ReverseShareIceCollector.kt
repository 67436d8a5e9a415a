/*
 * Wraps each local ICE candidate in SignalingMessage.Ice and sends it through the controller, as
 * fed by ReverseShareIceForwarder.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.SignalingMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ReverseShareIceCollector(
    private val controller: DefaultClientController,
) : FlowCollector<IceCandidateData> {

    override suspend fun emit(candidate: IceCandidateData) {
        controller.sendMessage(SignalingMessage.Ice(candidate))
    }
}

/*
 * Forwards each ICE candidate emitted by a flow to the controller as a BYOMIce signaling message,
 * so an instance can be passed directly to collect.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.SignalingMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

class BYOMIceForwarder(
    private val scope: CoroutineScope,
    private val controller: DefaultClientController,
) : FlowCollector<IceCandidateData> {

    override suspend fun emit(candidate: IceCandidateData) {
        // A failed send is caught and dropped, so one bad candidate does not end collection.
        runCatching { controller.sendMessage(SignalingMessage.BYOMIce(candidate)) }
    }
}

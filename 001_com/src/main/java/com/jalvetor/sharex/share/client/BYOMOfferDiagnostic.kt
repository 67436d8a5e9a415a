/*
 * Sends one fixed diagnostic string to the controller as a DiagnosticLog message when executed.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

class BYOMOfferDiagnostic(
    private val controller: DefaultClientController,
    private val diagMsg: String,
) {

    suspend fun execute() {
        // Send failures are swallowed, so execute does not propagate them.
        runCatching {
            controller.sendMessage(SignalingMessage.DiagnosticLog(diagMsg))
        }
    }
}

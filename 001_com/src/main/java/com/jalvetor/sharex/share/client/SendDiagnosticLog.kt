package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage

/**
 * runCatching also catches CancellationException, so cancellation during this send is swallowed
 * too.
 */
suspend fun sendDiagnosticLog(
    controller: DefaultClientController,
    diagMsg: String,
) {
    // A failure to send the diagnostic log is swallowed.
    runCatching {
        controller.sendMessage(SignalingMessage.DiagnosticLog(diagMsg))
    }
}

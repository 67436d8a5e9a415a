/*
 * Passes one stored line to the controller's quiet diagnostic sender, discarding any exception
 * raised.
 */
package com.jalvetor.sharex.share.client

class DiagnosticLineSender(
    private val controller: DefaultClientController,
    private val line: String,
) {

    suspend fun execute() {
        runCatching { controller.sendDiagnosticQuietly(line) }
    }
}

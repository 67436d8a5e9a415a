/*
 * Calls disconnect on the held remote signaling client; failures are not caught here.
 */
package com.jalvetor.sharex.share.client

class RemoteHostRemoteDisconnect(
    private val existing: RemoteSignalingClient,
) {

    suspend fun execute() {
        existing.disconnect()
    }
}

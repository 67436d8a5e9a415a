/*
 * Calls disconnect on the held remote signaling client; exceptions reach the caller.
 */
package com.jalvetor.sharex.share.client

class HostRemoteDisconnect(
    private val existing: RemoteSignalingClient,
) {

    suspend fun execute() {
        existing.disconnect()
    }
}

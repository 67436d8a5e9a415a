/*
 * Calls disconnect on the held signaling client, letting any exception reach the caller.
 */
package com.jalvetor.sharex.share.client

class HostSignalingDisconnect(
    private val existing: SignalingClient,
) {

    suspend fun execute() {
        existing.disconnect()
    }
}

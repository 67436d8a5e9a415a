/*
 * Disconnects the signaling client, swallowing any failure so ending the session does not throw.
 */
package com.jalvetor.sharex.share.client

class LostLanHostEndSession(
    private val client: SignalingClient,
) {

    suspend fun execute() {
        runCatching { client.disconnect() }
    }
}

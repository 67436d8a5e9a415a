package com.jalvetor.sharex.share.client

/**
 * Reconnects the remote signaling client after the transport closed.
 */
internal suspend fun connectRemoteClientRetry(client: RemoteSignalingClient) {
    // Same connect call as the first attempt; it is reused after the transport closed.
    client.connect()
}

package com.jalvetor.sharex.share.client

/**
 * Connects the remote signaling client.
 */
internal suspend fun connectRemoteClient(client: RemoteSignalingClient) {
    // Suspends until the remote client's connect call returns.
    client.connect()
}

package com.jalvetor.sharex.share.client

private suspend fun directStateHandled1(client: SignalingClient) {
    // Reconnects, resuming the earlier session.
    client.connect(resume = true)
}

package com.jalvetor.sharex.share.client

private suspend fun directStateHandled1(client: SignalingClient) {
    // Connects with the flag set to true.
    client.connect(true)
}

package com.jalvetor.sharex.share.client

private suspend fun directStateHandled4(client: SignalingClient) {
    // Connects with the flag set to true, same as the other direct-state helper.
    client.connect(true)
}

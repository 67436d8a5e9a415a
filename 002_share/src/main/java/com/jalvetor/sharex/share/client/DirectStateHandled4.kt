package com.jalvetor.sharex.share.client

private suspend fun directStateHandled4(client: SignalingClient) {
    // Reconnects, resuming the earlier session, same as the other direct-state helper.
    client.connect(resume = true)
}

/*
 * Records a broadcasting-started analytics event naming the sender device and connected host.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

/**
 * Suspending, so call it from a coroutine; null names pass through as is.
 */
internal suspend fun broadcastingStartedEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?,
    connectedHostName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_BROADCASTING_STARTED",
        senderDevice = senderDeviceName,
        connectedHost = connectedHostName
    )
}

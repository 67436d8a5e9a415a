/*
 * Records a broadcasting-stopped analytics event naming the sender device; no host is sent.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

/**
 * Suspending, so it must run inside a coroutine.
 */
internal suspend fun broadcastingStoppedEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_BROADCASTING_STOPPED",
        senderDevice = senderDeviceName,
    )
}

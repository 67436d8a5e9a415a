/*
 * Records a reverse-screen-casting analytics event, passing only the sender device name to the
 * tracker.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal suspend fun reverseScreenCastingEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_REVERSE_SCREEN_CASTING",
        senderDevice = senderDeviceName,
    )
}

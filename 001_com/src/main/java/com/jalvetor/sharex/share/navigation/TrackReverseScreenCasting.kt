/*
 * Records a reverse screen casting event through the analytics tracker.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private suspend fun trackReverseScreenCasting(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    // Suspends until trackEvent returns; the nullable sender name is passed unchanged.
    analyticsTracker.trackEvent(
        eventCode = "SHAREX_REVERSE_SCREEN_CASTING",
        sender = senderDeviceName
    )
}

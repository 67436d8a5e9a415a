/*
 * Records a screen-casting-started analytics event for the sender device name fixed at
 * construction.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private class ReverseScreenCastingStartedTracker(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        // Uses the same event type as the entire-screen tracker, so castReason alone tells the two
        // starts apart.
        analyticsTracker.trackEvent(
            eventType = "SHAREX_SCREEN_CASTING_STARTED",
            senderDeviceName = senderDeviceName,
            castReason = "reverse_screen",
        )
    }
}

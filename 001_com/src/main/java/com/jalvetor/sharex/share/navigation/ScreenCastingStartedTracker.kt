/*
 * Records a screen-casting-started analytics event for the sender device name fixed at
 * construction, suspending until trackEvent returns.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private class ScreenCastingStartedTracker(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        // The castReason entire_screen separates this start from the reverse_screen start.
        analyticsTracker.trackEvent(
            eventType = "SHAREX_SCREEN_CASTING_STARTED",
            senderDeviceName = senderDeviceName,
            castReason = "entire_screen",
        )
    }
}

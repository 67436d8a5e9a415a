/*
 * Records the screen-casting-started analytics event tagged with the sender device name and an
 * entire_screen type, suspending until the tracker call returns.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal class TrackEntireScreenCastingStarted(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        analyticsTracker.trackEvent(eventName = "SHAREX_SCREEN_CASTING_STARTED", deviceName = senderDeviceName, type = "entire_screen")
    }
}

/*
 * Sends the same event name as the entire-screen tracker, distinguished only by its reverse_screen
 * type, with the sender device name attached.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal class TrackReverseScreenCastingStarted(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
    ) {
    suspend operator fun invoke() {
        analyticsTracker.trackEvent(eventName = "SHAREX_SCREEN_CASTING_STARTED", deviceName = senderDeviceName, type = "reverse_screen")
    }
}

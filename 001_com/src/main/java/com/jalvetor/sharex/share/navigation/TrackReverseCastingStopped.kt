/*
 * Reports that reverse casting stopped as one analytics event carrying the sender device name;
 * unlike the casting-started trackers, it passes no type.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal class TrackReverseCastingStopped(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        analyticsTracker.trackEvent(eventName = "SHAREX_REVERSE_CASTING_STOPPED", deviceName = senderDeviceName)
    }
}

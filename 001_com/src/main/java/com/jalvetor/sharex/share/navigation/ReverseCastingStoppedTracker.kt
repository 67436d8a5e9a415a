/*
 * Records an analytics event saying reverse casting stopped, tagged with the sender device name
 * fixed at construction; invoke suspends, so call it from a coroutine.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private class ReverseCastingStoppedTracker(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        analyticsTracker.trackEvent(
            eventType = "SHAREX_REVERSE_CASTING_STOPPED",
            senderDeviceName = senderDeviceName
        )
    }
}

/*
 * Sends a single no-receiver-found analytics event, tagged with the sender device name fixed at
 * construction, through the suspending tracker.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal class TrackNoReceiverFound(
    private val analyticsTracker: ShareXAnalyticsTracker,
    private val senderDeviceName: String
) {
    suspend operator fun invoke() {
        analyticsTracker.trackEvent(eventName = "SHAREX_NO_RECIEVER_FOUND", deviceName = senderDeviceName)
    }
}

/*
 * Records an analytics event when no receiver was found, tagged with the sender device name.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal suspend fun noReceiverFoundEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_NO_RECIEVER_FOUND",
        senderDevice = senderDeviceName,
    )
}

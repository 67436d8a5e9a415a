/*
 * Records a device-disconnect event through the analytics tracker, tagged with the sending
 * device's name.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private suspend fun trackDisconnectDevice(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    // The sender name may be null and is forwarded as given.
    analyticsTracker.trackEvent(
        eventCode = "SHAREX_DISCONNECT_DEVICE",
        sender = senderDeviceName
    )
}

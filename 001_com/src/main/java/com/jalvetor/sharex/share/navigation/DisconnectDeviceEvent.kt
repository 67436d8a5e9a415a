/*
 * Records a disconnect-device analytics event for the given sender device, which may be null.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal suspend fun disconnectDeviceEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_DISCONNECT_DEVICE",
        senderDevice = senderDeviceName
    )
}

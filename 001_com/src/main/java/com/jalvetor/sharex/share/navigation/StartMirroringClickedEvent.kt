/*
 * Records an analytics event when start mirroring is clicked, tagged with the sender device name.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

internal suspend fun startMirroringClickedEvent(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    analyticsTracker.trackEvent(
        eventName = "SHAREX_START_MIRRORING_CLICKED",
        senderDevice = senderDeviceName
    )
}

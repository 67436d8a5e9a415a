/*
 * Records a start-mirroring click through the analytics tracker.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.analytics.ShareXAnalyticsTracker

private suspend fun trackStartMirroringClicked(
    analyticsTracker: ShareXAnalyticsTracker,
    senderDeviceName: String?
) {
    // The event code is fixed; only the sender name varies from call to call.
    analyticsTracker.trackEvent(
        eventCode = "SHAREX_START_MIRRORING_CLICKED",
        sender = senderDeviceName
    )
}

/*
 * Holds one process-wide tracker, created lazily on the first tracker() call.
 */
package com.jalvetor.sharex.share.analytics

object ShareXAnalytics {
    private val tracker by lazy { ShareXAnalyticsTracker() }

    fun tracker(): ShareXAnalyticsTracker = tracker
}

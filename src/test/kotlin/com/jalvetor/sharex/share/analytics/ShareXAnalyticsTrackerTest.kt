package com.jalvetor.sharex.share.analytics

import com.jalvetor.sharex.share.shared.shareXJson
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import standin.StandInAnalytics

class ShareXAnalyticsTrackerTest {

    @Test
    fun eventReachesAnalyticsServiceAndFailuresStayQuiet() = runBlocking {
        val standIn = StandInAnalytics(port = 0).start()
        System.setProperty("sharex.analyticsBaseUrl", standIn.url)
        try {
            withTimeout(15_000) {
                ShareXAnalytics.tracker().trackEvent(
                    "SHAREX_CONNECT_DEVICE",
                    deviceName = "  Lab   PC ",
                    connectMode = "code",
                )
            }
            val event = standIn.events.single()
            assertEquals("SHAREX_CONNECT_DEVICE", event["eventName"]?.jsonPrimitive?.content)
            // Surrounding spaces are trimmed and the inner run collapsed: "  Lab   PC " arrives as
            // "Lab PC".
            assertEquals("Lab PC", event["deviceName"]?.jsonPrimitive?.content)
            assertEquals("code", event["connectMode"]?.jsonPrimitive?.content)
            val identity = shareXJson.decodeFromJsonElement(AnalyticsIdentity.serializer(), event["identity"]!!.jsonObject)
            assertEquals(resolveAnalyticsIdentity(), identity)

            // With the service gone, tracking returns without throwing.
            standIn.stop()
            withTimeout(15_000) { ShareXAnalytics.tracker().trackEvent("SHAREX_NETWORK_STATUS_CLICK") }
            // There is still exactly one event: the second call, made after stop, reached nothing
            // and returned without throwing.
            assertEquals(1, standIn.events.size)
        } finally {
            System.clearProperty("sharex.analyticsBaseUrl")
            standIn.stop()
        }
    }
}

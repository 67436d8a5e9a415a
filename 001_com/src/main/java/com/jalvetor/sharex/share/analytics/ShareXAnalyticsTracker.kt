package com.jalvetor.sharex.share.analytics

import com.jalvetor.sharex.share.shared.NetworkConfig
import com.jalvetor.sharex.share.shared.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable

/** One analytics event as sent: what happened, with who sent it. */
@Serializable
data class ShareXAnalyticsEvent(
    val eventName: String,
    val deviceName: String? = null,
    val connectMode: String? = null,
    val senderPlatform: String? = null,
    val receiverDeviceName: String? = null,
    val identity: AnalyticsIdentity,
)

/**
 * Sends ShareX events as JSON (POST <base>/events) to the bases of
 * [NetworkConfig.analyticsBaseUrlFallbackChain], in order, until one accepts.
 */
class ShareXAnalyticsTracker(
    private val client: HttpClient = createHttpClient(),
) {
    /**
     * Never throws: a failure at one base moves on to the next, and when none accepts the event
     * is dropped with a log line. Runs on the IO dispatcher, off the caller's thread.
     */
    suspend fun trackEvent(
        eventName: String,
        deviceName: String? = null,
        connectMode: String? = null,
        senderPlatform: String? = null,
        receiverDeviceName: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            val event = runCatching {
                ShareXAnalyticsEvent(
                    eventName = eventName,
                    deviceName = sanitizeAnalyticsValue(deviceName),
                    connectMode = sanitizeAnalyticsValue(connectMode),
                    senderPlatform = sanitizeAnalyticsValue(senderPlatform),
                    receiverDeviceName = sanitizeAnalyticsValue(receiverDeviceName),
                    identity = resolveAnalyticsIdentity(),
                )
            }.getOrElse {
                println("ANALYTICS: $eventName not sent — ${it::class.simpleName}: ${it.message}")
                return@withContext
            }
            for (base in NetworkConfig.analyticsBaseUrlFallbackChain()) {
                val accepted = runCatching {
                    client.post("${base.trimEnd('/')}/events") {
                        contentType(ContentType.Application.Json)
                        setBody(event)
                    }.status.isSuccess()
                }.onFailure {
                    println("ANALYTICS: $eventName to $base failed — ${it::class.simpleName}: ${it.message}")
                }.getOrDefault(false)
                if (accepted) return@withContext
            }
            println("ANALYTICS: $eventName dropped, no analytics base accepted it")
        }
    }
}

package com.jalvetor.sharex.share.analytics

import com.jalvetor.sharex.share.shared.ClientDeviceType
import com.jalvetor.sharex.utils.sharedpreference.SharedPreferenceUtils
import java.util.UUID
import kotlinx.serialization.Serializable

/** Who sends an analytics event; sent with every event. */
@Serializable
data class AnalyticsIdentity(
    val deviceSerialNum: String,
    val deviceId: String,
    val appId: String,
    val appVersion: String,
    val platform: String,
    val platformVersion: String,
    val deviceType: String,
    val source: String?,
)

private const val KEY_ANALYTICS_DEVICE_ID = "analytics_device_id"
private const val KEY_ANALYTICS_SERIAL_NUMBER = "analytics_serial_number"

/** The device id kept across runs; made once, on the first call. */
fun resolveOrCreatePersistedDeviceId(): String =
    resolveOrCreatePersisted(KEY_ANALYTICS_DEVICE_ID) { UUID.randomUUID().toString() }

/** The serial number kept across runs; made from the device id when there is one. */
fun resolveOrCreatePersistedSerialNumber(deviceIdOrNull: String?): String =
    resolveOrCreatePersisted(KEY_ANALYTICS_SERIAL_NUMBER) {
        (deviceIdOrNull?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString())
            .filter { it.isLetterOrDigit() }
            .take(16)
            .uppercase()
    }

private fun resolveOrCreatePersisted(key: String, create: () -> String): String {
    SharedPreferenceUtils.readString(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    val created = create()
    runCatching { SharedPreferenceUtils.writeString(key, created) }
    return created
}

/** Trims a value and folds its inner white space; blank gives null. */
fun sanitizeAnalyticsValue(value: String?): String? =
    value?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() }

/** A desktop client is a laptop or desktop computer. */
fun resolveDeviceTypeLabel(): String = ClientDeviceType.Laptop.name

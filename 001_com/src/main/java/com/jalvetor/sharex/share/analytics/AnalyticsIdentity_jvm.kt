/*
 * Builds the desktop analytics identity from a persisted device id, a serial tied to it, and JVM
 * system properties, with fixed fallback labels when sanitizing yields null.
 */
package com.jalvetor.sharex.share.analytics

import com.jalvetor.sharex.share.shared.APP_VERSION

fun resolveAnalyticsIdentity(): AnalyticsIdentity {
    val deviceId = resolveOrCreatePersistedDeviceId()
    // The device id must be resolved first because it is passed in here.
    val serial = resolveOrCreatePersistedSerialNumber(deviceIdOrNull = deviceId)
    val platformName = sanitizeAnalyticsValue(System.getProperty("os.name")) ?: "Desktop"
    // The architecture, such as "amd64", stands in as the platform version.
    val platformVersion = sanitizeAnalyticsValue(System.getProperty("os.arch")) ?: "JVM"
    val source = resolveDesktopAnalyticsSource(platformName)
    return AnalyticsIdentity(
        deviceSerialNum = serial,
        deviceId = deviceId,
        appId = "YOUR_ANALYTICS_APP_ID",
        appVersion = APP_VERSION,
        platform = platformName,
        platformVersion = platformVersion,
        deviceType = resolveDeviceTypeLabel(),
        source = source,
    )
}

// Maps the desktop OS name to an analytics source tag; other systems get none.
fun resolveDesktopAnalyticsSource(osName: String): String? = when {
    osName.contains("Windows", ignoreCase = true) -> "sharex:windows"
    // Windows is matched first; "Mac OS X" contains "Mac" and maps to "sharex:macos".
    osName.contains("Mac", ignoreCase = true) -> "sharex:macos"
    else -> null
}

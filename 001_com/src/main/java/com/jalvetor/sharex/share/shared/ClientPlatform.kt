package com.jalvetor.sharex.share.shared

/**
 * Maps the platform-dependent [platformName] to a lowercase platform ID.
 * Returns null when the platform is unknown.
 */
fun getClientPlatformId(): String? {
    val name = platformName.lowercase()
    return when {
        name.startsWith("android") -> "android"
        name.startsWith("ios") -> "ios"
        name.startsWith("web") -> "web"
        // Runs before the "desktop" check, so desktop names mentioning mac or windows avoid the
        // linux fallback.
        name.contains("mac") -> "macos"
        name.contains("windows") -> "windows"
        name.startsWith("desktop") -> "linux"
        else -> null
    }
}

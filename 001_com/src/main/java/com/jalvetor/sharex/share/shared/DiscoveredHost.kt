package com.jalvetor.sharex.share.shared

/**
 * A host seen on the LAN (or reached through the relay when [isRemote]). [name] is what the list
 * shows; it falls back to the device name, then the hostname.
 */
data class DiscoveredHost(
    val address: String,
    val port: Int = SIGNALING_PORT,
    val hostname: String = address,
    val deviceName: String? = null,
    val name: String = deviceName ?: hostname,
    val lastSeenMs: Long = 0L,
    val isRemote: Boolean = false,
    val hostId: String? = null,
    val remoteServerUrl: String? = null,
) {
    /** The host's signaling endpoint. */
    val wsUrl: String
        get() = "ws://$address:$port/ws"
}

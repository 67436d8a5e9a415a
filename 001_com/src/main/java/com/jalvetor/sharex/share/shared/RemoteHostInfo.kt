package com.jalvetor.sharex.share.shared

import kotlinx.serialization.Serializable

/**
 * Information about a remote host device.
 */
@Serializable
data class RemoteHostInfo(
    val hostId: String,
    val hostName: String,
    val platform: String,
    val connectedClients: Int = 0,
)

/*
 * Serializable ICE server entry; username and credential default to null when absent.
 */
package com.jalvetor.sharex.share.shared

import kotlinx.serialization.Serializable

@Serializable
data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)

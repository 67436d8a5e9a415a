/*
 * Pairs a client's identifier with its display name as a value type.
 */
package com.jalvetor.sharex.share.shared

data class ClientInfo(
    val clientId: String,
    val name: String,
)

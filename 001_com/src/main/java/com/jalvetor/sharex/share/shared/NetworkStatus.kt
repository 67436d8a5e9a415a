/*
 * Pairs a connection kind with an optional name, which only the Wi-Fi label text reads.
 */
package com.jalvetor.sharex.share.shared

data class NetworkStatus(val kind: NetworkKind, val name: String? = null)

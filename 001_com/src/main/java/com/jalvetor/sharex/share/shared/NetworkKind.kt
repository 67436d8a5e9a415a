/*
 * Lists the connection kinds that the network label maps to text and icons.
 */
package com.jalvetor.sharex.share.shared

enum class NetworkKind {
    WIFI,
    ETHERNET,
    CELLULAR,
    NONE
}

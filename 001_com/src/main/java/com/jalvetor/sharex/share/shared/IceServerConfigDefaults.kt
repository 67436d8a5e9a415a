package com.jalvetor.sharex.share.shared

object IceServerConfigDefaults {
    /** The code names no STUN or TURN server: host candidates only, which serves a LAN. */
    val configured: List<IceServerConfig> = emptyList()

    /**
     * Only the URL scheme is checked. "turn:" and "turns:" count; "stun:" doesn't.
     */
    fun hasTurnServer(servers: List<IceServerConfig>): Boolean =
        servers.any { server -> server.urls.any { it.startsWith("turn:") || it.startsWith("turns:") } }
}

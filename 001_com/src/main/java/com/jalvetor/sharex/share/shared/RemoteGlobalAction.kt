package com.jalvetor.sharex.share.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Global navigation actions: Back / Home / Recents / Notifications.
 *
 * `@Serializable` + `@SerialName`: the wire format is pinned to the
 * lowercase action strings rather than the enum constant names, so
 * renaming a variant won't change the wire contract.
 */
@Serializable
enum class RemoteGlobalAction {
    /**
     * Each string is the wire value; changing one breaks decoding of messages that use the old
     * string.
     */
    @SerialName("back") Back,
    @SerialName("home") Home,
    @SerialName("recents") Recents,
    @SerialName("notifications") Notifications,
}

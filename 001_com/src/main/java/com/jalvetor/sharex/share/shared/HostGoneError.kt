package com.jalvetor.sharex.share.shared

/**
 * True when a signaling error says the host itself went away (its disconnect marker, or a relay
 * reporting the host disconnected, left, offline or not found), as opposed to a refusal or a
 * share failure while the host is still there.
 */
fun isHostGoneError(reason: String): Boolean {
    // The reason is trimmed and lowercased first, so case and surrounding spaces never matter.
    val normalized = reason.trim().lowercase()
    if (normalized == "__sharex_host_disconnected__") return true
    // Every relay phrase must mention "host". "Host has left" counts; "room not found" doesn't.
    if (!normalized.contains("host")) return false
    return normalized.contains("disconnected") ||
        normalized.contains("not found") ||
        normalized.contains("offline") ||
        normalized.contains("has left") ||
        normalized.contains("is gone") ||
        normalized.contains("not connected")
}

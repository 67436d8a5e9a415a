package com.jalvetor.sharex.share.client

// Compares the first three octets; an address that can't be parsed counts as the same network.
private fun isSameLocalNetwork(localIp: String?, hostIp: String?): Boolean {
    val localIpv4 = parseIpv4(localIp) ?: return true
    val hostIpv4 = parseIpv4(hostIp) ?: return true
    return localIpv4[0] == hostIpv4[0] &&
        localIpv4[1] == hostIpv4[1] &&
        localIpv4[2] == hostIpv4[2]
}

private fun parseIpv4(value: String?): List<Int>? {
    // Null and whitespace-only input both end up blank and yield null.
    val candidate = value?.trim().orEmpty()
    if (candidate.isBlank()) return null
    val octets = candidate.split('.')
    if (octets.size != 4) return null
    // Non-local return: one non-numeric octet, e.g. "10.0.x.5", makes parseIpv4 return null.
    val parsed = octets.map { it.toIntOrNull() ?: return null }
    return if (parsed.all { it in 0..255 }) parsed else null
}

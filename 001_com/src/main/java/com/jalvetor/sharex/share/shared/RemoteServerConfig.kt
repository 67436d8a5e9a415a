package com.jalvetor.sharex.share.shared

/**
 * The relay server. Set by the system property sharex.remoteServerUrl or the environment
 * variable SHAREX_REMOTE_SERVER_URL (e.g. ws://127.0.0.1:9091/relay), and
 * sharex.signalingAuthToken / SHAREX_SIGNALING_AUTH_TOKEN; null when unset.
 */
object RemoteServerConfig {
    val REMOTE_SERVER_URL: String?
        get() = setting("sharex.remoteServerUrl", "SHAREX_REMOTE_SERVER_URL")

    val SIGNALING_AUTH_TOKEN: String?
        get() = setting("sharex.signalingAuthToken", "SHAREX_SIGNALING_AUTH_TOKEN")

    /**
     * The system property wins over the environment, and whitespace-only values count as unset.
     * Each access reads again, so later changes take effect.
     */
    private fun setting(property: String, variable: String): String? =
        (System.getProperty(property) ?: System.getenv(variable))?.trim()?.takeIf { it.isNotEmpty() }
}

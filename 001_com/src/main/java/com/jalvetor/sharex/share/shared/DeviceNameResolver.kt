package com.jalvetor.sharex.share.shared

import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Resolves this device's name, first from the environment and then asynchronously from the
 * OS hostname. The result is cached so callers never block on OS lookups.
 */
object DeviceNameResolver {

    @Volatile
    var cachedName: String? = readFromEnv()
    private val resolutionStarted = AtomicBoolean(false)

    private fun readFromEnv(): String? {
        val env = (System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME"))?.trim()
        return env.takeIf { !it.isNullOrBlank() && !it.equals("localhost", ignoreCase = true) }
    }

    fun current(): String? {
        // Only the first call starts the lookup; this and later calls return the current cache,
        // which stays the environment value or null until the thread finishes.
        if (resolutionStarted.compareAndSet(false, true)) {
            Thread {
                val resolved = runCatching { InetAddress.getLocalHost().hostName?.trim() }.getOrNull()
                if (!resolved.isNullOrBlank() && !resolved.equals("localhost", ignoreCase = true)) {
                    cachedName = resolved
                }
            }.apply {
                // Daemon, so a slow hostname lookup never keeps the JVM alive.
                isDaemon = true
                name = "sharex-device-name-resolver"
            }.start()
        }
        return cachedName
    }
}

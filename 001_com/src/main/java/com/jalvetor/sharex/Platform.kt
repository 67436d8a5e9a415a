package com.jalvetor.sharex

interface Platform {
    val name: String
}

/**
 * Each target provides its own actual; on JVM it is JVMPlatform.
 */
expect fun getPlatform(): Platform

/** UTC offset in milliseconds for this platform's default TimeZone at [epochMs]. */
expect fun getTimezoneOffsetMs(epochMs: Long): Int

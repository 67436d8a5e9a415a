package com.jalvetor.sharex

import java.util.TimeZone

fun getPlatform(): Platform = JVMPlatform()

/**
 * Includes daylight saving at epochMs. For example, UTC+05:30 gives 19,800,000.
 */
fun getTimezoneOffsetMs(epochMs: Long): Int =
    TimeZone.getDefault().getOffset(epochMs)

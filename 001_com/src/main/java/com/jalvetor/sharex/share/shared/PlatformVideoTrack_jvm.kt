package com.jalvetor.sharex.share.shared

/**
 * On this target it holds only the enabled flag and carries no media.
 */
actual class PlatformVideoTrack actual constructor(val enabled: Boolean)

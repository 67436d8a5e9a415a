package com.jalvetor.sharex.share.shared

/**
 * Immutable capture and scaling settings for desktop screen capture.
 */
internal data class DesktopCaptureProfile(
    val maxFrameSize: Pair<Int, Int>?,
    val scaleDownByFloor: Double,
    val captureWidth: Int = 0,
)

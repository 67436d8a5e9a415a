package com.jalvetor.sharex.share.shared

/** Send limits applied to the video sender's encodings. */
data class EncoderConfiguration(
    val maxBitrate: Long,
    val maxFramerate: Int,
    val scaleResolutionDownBy: Double,
)

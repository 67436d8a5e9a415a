package com.jalvetor.sharex.share.shared

/** One poll of the outbound video stats; bitrates in bits per second. */
data class EncoderStats(
    val timestampMs: Long,
    val currentBitrate: Long,
    val targetBitrate: Long,
    val frameRate: Double,
    val sourceFrameRate: Double,
    val framesSent: Long,
    val framesEncoded: Long,
    val frameWidth: Int,
    val frameHeight: Int,
    val packetsSent: Long,
    val packetsLost: Long,
    val bytesSent: Long,
    val totalEncodeTime: Double,
    val qualityLimitationReason: String?,
    val availableOutgoingBitrate: Long,
    val sourceWidth: Int,
    val sourceHeight: Int,
) {
    companion object {
        /**
         * All counters are zero and there is no quality-limitation reason. Use this when there is
         * no poll data to show.
         */
        val empty = EncoderStats(0L, 0L, 0L, 0.0, 0.0, 0L, 0L, 0, 0, 0L, 0L, 0L, 0.0, null, 0L, 0, 0)
    }
}

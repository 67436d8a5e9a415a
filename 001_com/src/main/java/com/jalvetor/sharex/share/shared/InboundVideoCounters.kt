package com.jalvetor.sharex.share.shared

/** Cumulative inbound-video counters of one stats poll; times in seconds, rttMs -1 when unknown. */
data class InboundVideoCounters(
    val codec: String?,
    val decoder: String?,
    val frameWidth: Long,
    val frameHeight: Long,
    val framesReceived: Long,
    val framesDecoded: Long,
    val framesDropped: Long,
    val bytesReceived: Long,
    val packetsLost: Long,
    val nackCount: Long,
    val pliCount: Long,
    val freezeCount: Long,
    val totalFreezesDuration: Double,
    val totalDecodeTime: Double,
    val totalProcessingDelay: Double,
    val jitterBufferDelay: Double,
    val jitterBufferTargetDelay: Double,
    val jitterBufferEmittedCount: Long,
    val rttMs: Double,
)

/** The inbound-video counters kept between two polls for the WEBRTC_RX_VIDEO line. */
data class InboundVideoSnapshot(
    val atMs: Long,
    val framesReceived: Long,
    val framesDecoded: Long,
    val framesDropped: Long,
    val bytesReceived: Long,
    val totalDecodeTime: Double,
    val jitterBufferDelay: Double,
    val jitterBufferEmitted: Long,
)

package com.jalvetor.sharex.share.shared

/** Raw WebRTC outbound-video counters captured at [atMs]. */
internal data class TxVideoSnapshot(
    val atMs: Long,
    val framesEncoded: Long,
    val framesSent: Long,
    val bytesSent: Long,
    // totalEncodeTime: cumulative time WebRTC has spent encoding.
    val totalEncodeTime: Double,
    // keyFramesEncoded: number of keyframes encoded so far.
    val keyFramesEncoded: Long,
    // qpSum: quantiser accumulated across encoded frames.
    val qpSum: Long,
    val packetsSent: Long,
    val totalPacketSendDelay: Double,
)

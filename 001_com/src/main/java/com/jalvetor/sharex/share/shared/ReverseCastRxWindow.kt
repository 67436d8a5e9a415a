package com.jalvetor.sharex.share.shared

import kotlin.math.roundToLong

/**
 * Accumulator for WebRTC inbound-video stats.
 *
 * Callers feed raw cumulative counters; this class diffs them over the emitted
 * window, does the per-frame ms division and formats the result.
 *
 * `estimatedDelayMs` is rttMs/2 + processingDelayMs.
 */
class ReverseCastRxWindow(private val platform: String) {

    private var prev: InboundVideoCounters? = null
    private var prevAt: Long = 0L

    /**
     * Returns a formatted `REVERSE_RX [platform]: ...` line at most every [MIN_WINDOW_MS]
     * (cumulative-counter diff over the last window), or null if the window hasn't
     * elapsed yet, there is no previous sample, or the counters went backwards.
     */
    fun line(now: Long, c: InboundVideoCounters): String? {
        val p = prev
        // Returning before the assignments keeps prev and prevAt, so each window spans from the
        // last accepted sample.
        if (p != null && (now - prevAt) < MIN_WINDOW_MS) return null // window not elapsed
        // Stored before validation, so the first call and a backwards counter both re-baseline and
        // the next window starts clean.
        prev = c
        val dtMs = now - prevAt
        prevAt = now
        // On the first call prevAt is 0, so dtMs is meaningless; the p == null check discards it.
        if (p == null || c.framesReceived < p.framesReceived || dtMs <= 0L) return null

        val dtSec = dtMs / 1000.0
        val frames = c.framesDecoded - p.framesDecoded
        val jbEmitted = c.jitterBufferEmittedCount - p.jitterBufferEmittedCount

        // Stats totals are in seconds: 0.5 s over 25 frames gives 20 ms.
        fun perFrameMs(totalSDelta: Double, count: Long): Double? =
            if (count > 0 && totalSDelta >= 0) (totalSDelta * 1000.0) / count else null

        val jbDelayMs = perFrameMs(c.jitterBufferDelay - p.jitterBufferDelay, jbEmitted)
        val jbTargetMs = perFrameMs(c.jitterBufferTargetDelay - p.jitterBufferTargetDelay, jbEmitted)
        val decodeMs = perFrameMs(c.totalDecodeTime - p.totalDecodeTime, frames)
        val processingDelayMs = perFrameMs(c.totalProcessingDelay - p.totalProcessingDelay, frames)
        val rttMs = c.rttMs
        // A negative rttMs marks it unknown, which prints as ?.
        val estimatedDelayMs =
            if (rttMs >= 0.0 && processingDelayMs != null) (rttMs / 2.0 + processingDelayMs) else null

        fun ms(d: Double?): String = d?.roundToLong()?.toString() ?: "?"
        // Rounded to one decimal: 91 frames over 3.0 s gives 30.3.
        fun rate(delta: Long) = ((delta / dtSec) * 10.0).roundToLong() / 10.0

        return "$REVERSE_RX_TAG [$platform]: " +
            "estDelayMs=${ms(estimatedDelayMs)} rttMs=${ms(if (rttMs >= 0.0) rttMs else null)} " +
            "processingMs=${ms(processingDelayMs)} " +
            "jbMs=${ms(jbDelayMs)} jbTargetMs=${ms(jbTargetMs)} " +
            "decodeMs=${decodeMs?.let {
                ((it * 10.0).roundToLong() / 10.0).toString()
            } ?: "?"} " +
            "size=${c.frameWidth}x${c.frameHeight} " +
            "recvFps=${rate(c.framesReceived - p.framesReceived)} " +
            "decodedFps=${rate(frames)} " +
            "kbps=${((c.bytesReceived - p.bytesReceived) * 8 / dtSec / 1000).roundToLong()} " +
            "dropped=+${c.framesDropped - p.framesDropped} " +
            "lost=+${c.packetsLost - p.packetsLost} " +
            "nack=+${c.nackCount - p.nackCount} " +
            "pli=+${c.pliCount - p.pliCount} " +
            "freezes=+${c.freezeCount - p.freezeCount} " +
            "freezeMs=+${((c.totalFreezesDuration - p.totalFreezesDuration) * 1000.0).roundToLong()} " +
            "codec=${c.codec ?: "?"} decoder=${c.decoder ?: "?"}"
    }

    companion object {
        private const val MIN_WINDOW_MS = 3000L
    }
}

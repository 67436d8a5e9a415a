package com.jalvetor.sharex.share.shared

import kotlin.math.pow
import kotlin.math.round
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A sent rate at or above this share of the capture framerate counts as keeping up. */
private const val KEEPING_UP_SHARE = 0.85

private fun Double.formatForLog(decimals: Int): String {
    // Zero or negative decimals give a whole number; round() sends halves to even, so 2.5 gives 2.
    if (decimals <= 0) return round(this).toInt().toString()
    // Example: 3.14159 with 2 decimals scales by 100, rounds to 314, and yields 3.14.
    val p = 10.0.pow(decimals)
    return (round(this * p) / p).toString()
}

/**
 * Adapts the shared capture framerate cap to one receiver's send stats: one [FPS_TIERS] step down
 * while the encoder reports a bandwidth or CPU limitation, one step back up (at most
 * [maxFrameRate]) once the sent rate keeps up with [originalCaptureFramerate] again. Nothing is
 * changed before [primeHoldUntilMs].
 */
internal class AdaptiveQualityController(
    private val pc: WebRtcPeerConnection,
    private val scope: CoroutineScope,
    private val maxFrameRate: Int,
    private val onFrameRateChanged: (Int) -> Unit,
    private val originalCaptureFramerate: () -> Int,
    private val primeHoldUntilMs: Long,
) {
    private var job: Job? = null
    private var frameRate = maxFrameRate

    fun start() {
        job?.cancel()
        job = scope.launch {
            pc.encoderStats.collect { stats ->
                // EncoderStats.empty (timestamp 0) is the value before the first poll.
                if (stats.timestampMs == 0L || stats.timestampMs < primeHoldUntilMs) return@collect
                val captureFps = originalCaptureFramerate()
                val limited = stats.qualityLimitationReason == "bandwidth" ||
                    stats.qualityLimitationReason == "cpu"
                val tiers = FPS_TIERS.map { it.second }
                val next = when {
                    limited -> tiers.firstOrNull { it < frameRate } ?: frameRate
                    stats.frameRate >= captureFps * KEEPING_UP_SHARE ->
                        (tiers.lastOrNull { it > frameRate } ?: frameRate).coerceAtMost(maxFrameRate)
                    else -> frameRate
                }
                if (next == frameRate) return@collect
                println(
                    "ADAPTIVE_QUALITY: ${frameRate}fps -> ${next}fps (limitation=${stats.qualityLimitationReason ?: "none"}, " +
                        "sent ${stats.frameRate.formatForLog(1)} of ${captureFps}fps)",
                )
                frameRate = next
                onFrameRateChanged(next)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}

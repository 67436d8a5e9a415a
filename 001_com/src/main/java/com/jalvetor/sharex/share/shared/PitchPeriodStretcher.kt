package com.jalvetor.sharex.share.shared

import kotlin.math.sqrt

/**
 * Minimal pitch-synchronous overlap-add (PSOLA-style) helper for interleaved PCM16 audio.
 * Finds the pitch period via normalized cross-correlation and builds crossfaded
 * blocks aligned to that period.
 */
internal object PitchPeriodStretcher {

    /**
     * Finds the dominant pitch period of an interleaved PCM16 frame via normalized
     * autocorrelation of the first channel, searching lags within [minP, maxP] samples.
     */
    fun findPeriod(x: ShortArray, channels: Int, minP: Int, maxP: Int, window: Int): Int {
        val frames = x.size / channels
        // Caps the lag so (i + lag) stays below frames for every i < window.
        val upper = minOf(maxP, frames - window)
        // The frame is too short to search: frames=300, window=256, minP=80, maxP=400 gives
        // upper=44, so this returns 150.
        if (upper < minP) return minOf(maxP, frames / 2).coerceAtLeast(1)

        var bestLag = minP
        var bestCorr = Double.NEGATIVE_INFINITY
        val step = 2 // only every second frame is sampled to keep this cheap
        var lag = minP
        while (lag <= upper) {
            var corr = 0.0
            var e1 = 0.0
            var e2 = 0.0
            var i = 0
            while (i < window) {
                val a = x[i * channels].toDouble()
                val b = x[(i + lag) * channels].toDouble()
                corr += a * b
                e1 += a * a
                e2 += b * b
                i += step
            }
            // Normalizing makes the score independent of loudness; a silent span scores 0 instead
            // of dividing by zero.
            val norm = if (e1 > 0 && e2 > 0) corr / sqrt(e1 * e2) else 0.0
            // The strict comparison keeps the smallest lag on ties.
            if (norm > bestCorr) {
                bestCorr = norm
                bestLag = lag
            }
            lag++
        }
        return bestLag
    }

    /**
     * Builds (p + overlap) frames: the first [p] frames of [x], followed by [overlap]
     * frames that crossfade from frames [p, p+overlap) of [x] into its frames [0, overlap).
     */
    fun expand(x: ShortArray, channels: Int, p: Int, overlap: Int): ShortArray {
        // x must hold at least p + overlap frames, because the crossfade reads up to there.
        val out = ShortArray((p + overlap) * channels)
        System.arraycopy(x, 0, out, 0, p * channels) // samples [0, p)
        // out frames [p, p+overlap) fade from x's frames [p, p+overlap) into x's frames [0, overlap)
        crossfade(x, p, x, 0, overlap, channels, out, p)
        return out
    }

    /**
     * Builds [overlap] frames that crossfade from frames [0, overlap) of [x] into its
     * frames [p, p+overlap).
     */
    fun compress(x: ShortArray, channels: Int, p: Int, overlap: Int): ShortArray {
        // Same precondition as expand: frames [p, p + overlap) of x are read.
        val out = ShortArray((overlap) * channels)
        crossfade(x, 0, x, p, overlap, channels, out, 0)
        return out
    }

    private fun crossfade(
        a: ShortArray,
        aStart: Int,
        b: ShortArray,
        bStart: Int,
        frames: Int,
        channels: Int,
        out: ShortArray,
        outStart: Int,
    ) {
        var i = 0
        while (i < frames) {
            // The weight never reaches 0 or 1: overlap 3 gives 0.25, 0.5 and 0.75.
            val w = (i + 1).toDouble() / (frames + 1)
            var c = 0
            while (c < channels) {
                val va = a[(aStart + i) * channels + c]
                val vb = b[(bStart + i) * channels + c]
                // A weighted mean of two shorts stays in Short range, so toShort never wraps.
                out[(outStart + i) * channels + c] = (va * (1 - w) + vb * w).toInt().toShort()
                c++
            }
            i++
        }
    }
}

package com.jalvetor.sharex.share.shared

/** Estimate a still screen needs before the wider software-codec width is allowed. */
private const val STILL_WIDTH_MIN_BPS = WEAK_PATH_EXIT_BPS

/** How long the screen must stay still on a healthy, unconstrained path before the gate lifts. */
private const val STILL_WIDTH_HOLD_MS = WEAK_PATH_EXIT_HOLD_MS

/**
 * Still-screen send-width gate: while the screen is still, the path healthy and nothing else
 * constrains the send, a software codec may send 2016 px wide instead of 1778 px. Content motion
 * or any constraint drops it again.
 */
class StillScreenWidthGate {
    /** True while the wider still-screen width applies. */
    @Volatile
    var lifted: Boolean = false
        private set

    // 0 while the lift conditions do not hold.
    private var healthySince: Long = 0L
    private var lastMotionAt: Long = 0L

    /**
     * One stats poll. Returns true when the gate lifts, false when it drops, null when
     * unchanged.
     */
    fun update(estimateBps: Long, now: Long, still: Boolean, constrained: Boolean): Boolean? {
        val healthy = still && !constrained && estimateBps >= STILL_WIDTH_MIN_BPS
        if (!healthy) {
            healthySince = 0L
            if (!lifted) return null
            lifted = false
            return false
        }
        if (lifted) return null
        if (healthySince == 0L) healthySince = now
        // Example: still and healthy from t=0 lifts at the first poll at or after 3 s, and not
        // within 3 s of content motion.
        if (now - healthySince < STILL_WIDTH_HOLD_MS || now - lastMotionAt < STILL_WIDTH_HOLD_MS) return null
        lifted = true
        return true
    }

    /** Content moved: drops the gate. True when it was lifted. */
    fun onContentMotion(now: Long): Boolean {
        lastMotionAt = now
        healthySince = 0L
        if (!lifted) return false
        lifted = false
        return true
    }
}

package com.jalvetor.sharex.share.shared

/**
 * Tiers are checked top-down, so they must stay in descending threshold order. The 0 entry makes
 * any non-negative estimate match. Example: 1,000,000 bps maps to 12 fps.
 */
val FPS_TIERS: List<Pair<Long, Int>> =
    listOf(2_500_000L to 30, 1_200_000L to 20, 600_000L to 12, 0L to 8)

private const val FPS_RISE_HOLD_MS = 3_000L
private const val FPS_DROP_READINGS = 2

const val WEAK_PATH_MAX_SEND_WIDTH = 1600

/**
 * The weak path is entered below 700 kbps but left only at 1.4 Mbps, so the width does not flap
 * around a single rate.
 */
const val WEAK_PATH_ENTER_BPS = 700_000L
const val WEAK_PATH_EXIT_BPS = 1_400_000L
const val WEAK_PATH_ENTER_HOLD_MS = 6_000L
const val WEAK_PATH_EXIT_HOLD_MS = 3_000L

/** Estimate ceilings (bps) and the send width used below each. */
val WEAK_PATH_STEPS: List<Pair<Long, Int>> = listOf(350_000L to 1280, WEAK_PATH_ENTER_BPS to WEAK_PATH_MAX_SEND_WIDTH)

// Minimum last estimate at which a still screen restores full width.
private const val STILL_RESTORE_MIN_BPS = 500_000L

// A sent rate below this share of the estimate means the sender is application-limited.
private const val APP_LIMITED_SHARE = 0.5

// An encoded window is an overrun when QP is pegged and fps falls below this
// share of the expected rate; OVERRUN_SAMPLES_TO_SHRINK such windows in a row
// trigger a shed.
private const val OVERRUN_QP = 100.0
private const val OVERRUN_FPS_SHARE = 0.6
private const val OVERRUN_SAMPLES_TO_SHRINK = 2

/** Below this expected fps the measured rate is low demand, not an overrun —
 *  never shrink on it. */
private const val OVERRUN_MIN_EXPECTED_FPS = 6.0

// The release signal is recovered quality+fps, not QP alone: a clean window
// needs both low QP and near-expected fps.
private const val CLEAN_QP = 70.0
private const val CLEAN_FPS_SHARE = 0.85
private const val CLEAN_SAMPLES_TO_RELEASE = 3

/** Width a sustained overrun shrinks to. */
private const val VIDEO_SEND_WIDTH = 1024

/** Two overrun sheds this close together count as sustained. */
private const val SUSTAINED_OVERRUN_WINDOW_MS = 15_000L

/** How long a shed fps level is held before retrying one tier higher. */
private const val OVERRUN_RETRY_MS = 20_000L

/** Slack for treating two widths as the same floor. */
private const val WIDTH_SLACK_PX = 8

/** FPS tier for an estimate. */
internal fun fpsFor(bps: Long): Int =
    FPS_TIERS.first { bps >= it.first }.second

/** Shrink factor for the widest step the carried estimate can sustain; 1.0 at
 *  or above the exit rate. */
internal fun widestCarried(estimateBps: Long, currentWidth: Int, inputWidth: Int): Double {
    if (estimateBps >= WEAK_PATH_EXIT_BPS) return 1.0 // full width
    // Example: input 1920, current 1280, carried 800 kbps. Step 1600 needs 700 kbps, so the result
    // is 1920 / 1600 = 1.2. With no qualifying step, the current factor is kept.
    val wanted = WEAK_PATH_STEPS
        .map { it.second }
        .filter { it > currentWidth + WIDTH_SLACK_PX && it < inputWidth && estimateBps >= stepUpBps(it) }
        .maxOrNull()
    return wanted?.let { inputWidth.toDouble() / it } ?: (inputWidth.toDouble() / currentWidth)
}

/** Estimate needed to step up to [width]: twice the ceiling of the next
 *  narrower step, or the exit rate when there is none or [width] is null. */
internal fun stepUpBps(width: Int?): Long {
    width ?: return WEAK_PATH_EXIT_BPS
    // Example: 1600 needs 2 × 350,000 = 700,000 bps. 1280 has no narrower step, so it needs the
    // exit rate, 1,400,000.
    return WEAK_PATH_STEPS.lastOrNull { it.second < width }
        ?.let { it.first * 2 } ?: WEAK_PATH_EXIT_BPS
}

/**
 * Picks a send-width shrink factor and a frame-rate cap for a weak path from the
 * bandwidth estimate and from encoder feedback.
 */
class WeakPathSizer {
  /**
   * The floor is inputWidth / send width. 1.0 is full width, and larger values mean a narrower
   * send. It is volatile so readers on other threads see the latest value.
   */
  @Volatile
  var floor: Double = 1.0
    private set

  /** FPS tier chosen from the bandwidth estimate. */
  private var estimateFps: Int = FPS_TIERS.first().second

  /** FPS level shed by encoder-overrun handling; the effective cap is the min of
   *  the tier and this. Null = no overrun fps active. */
  private var overrunFps: Int? = null

  /** FPS tier rise hysteresis: a rise above the current tier must hold
   *  FPS_RISE_HOLD_MS before switching. */
  private var fpsRiseSince: Long = 0L
  private var fpsRiseMinBps: Long = Long.MAX_VALUE
  private var fpsDropReadings: Int = 0

  /** When the estimate first became healthy enough to step up; the step up
   *  happens after WEAK_PATH_EXIT_HOLD_MS. */
  private var healthySince: Long = 0L
  private var healthyMinBps: Long = Long.MAX_VALUE

  /** When a smaller width was first wanted; the step down happens after
   *  WEAK_PATH_ENTER_HOLD_MS. */
  private var stepDownSince: Long = 0L

  /** Consecutive overrun windows. */
  private var overrunSamples: Int = 0

  /** Last overrun shed; another within [SUSTAINED_OVERRUN_WINDOW_MS] escalates
   *  to the width floor. */
  private var lastOverrunAt: Long = 0L

  /** Set while an encoder-overrun shed is in effect; released after
   *  CLEAN_SAMPLES_TO_RELEASE consecutive clean windows. */
  @Volatile
  var encoderOverrunHold: Boolean = false
    private set

  /** Consecutive clean windows. */
  private var cleanSamples: Int = 0
  private var overrunHoldSince: Long = 0L

  @Volatile
  var lastEstimateBps: Long = 0L
    private set

  /** FPS cap that rides with the width floor — see [update]. */
  @Volatile
  var framerateCap: Int = FPS_TIERS.first().second
    private set

  /** Re-evaluates the floor from a new estimate. Returns a new absolute shrink
   *  factor when it changed, else null. */
  fun update(estimateBps: Long, inputWidth: Int, now: Long, sentBps: Long = -1L): Double? {
    // Non-positive inputs are ignored and leave lastEstimateBps unchanged.
    if (estimateBps <= 0L || inputWidth <= 0) return null
    lastEstimateBps = estimateBps
    // Current applied shrink inferred from inputWidth / floor. If floor is 1.0,
    // treat as "no shrink" = maxInt.
    val currentWidth = if (floor > 1.0) (inputWidth / floor).toInt() else Int.MAX_VALUE

    // Example: 300 kbps prefers 1280 and 500 kbps prefers 1600. At 700 kbps or more, no step is
    // preferred.
    val preferred = WEAK_PATH_STEPS.firstOrNull { estimateBps < it.first }?.second

    // A sender using well under the estimate is application-limited: don't step
    // the width down or drop the fps tier on it.
    val applicationLimited = sentBps >= 0L && sentBps < estimateBps * APP_LIMITED_SHARE

    val wantsSmaller = !applicationLimited &&
      preferred != null && preferred < currentWidth - WIDTH_SLACK_PX && preferred < inputWidth
    if (wantsSmaller) {
      // 0 marks an unset timestamp here and in the other since-fields, so now must be nonzero. The
      // dwell resets on any reading that does not want smaller.
      if (stepDownSince == 0L) stepDownSince = now
    } else {
      stepDownSince = 0L
    }

    updateFramerate(estimateBps, now, applicationLimited)

    val nextUpWidth = if (floor > 1.0) {
      WEAK_PATH_STEPS.map { it.second }.firstOrNull { it > currentWidth + WIDTH_SLACK_PX }
        ?.takeIf { it < inputWidth }
    } else null
    // A step up needs the rate for the next wider step, or the exit rate when the next is full
    // width. It is blocked while an overrun hold is active.
    val healthyForUp = floor > 1.0 && estimateBps >= stepUpBps(nextUpWidth)
    if (healthyForUp && !encoderOverrunHold) {
      if (healthySince == 0L) healthySince = now
      // The minimum estimate, not the latest, decides the step, so one high reading cannot widen
      // the send.
      healthyMinBps = minOf(healthyMinBps, estimateBps)
    } else {
      healthySince = 0L
      healthyMinBps = Long.MAX_VALUE
    }

    // Step down after the enter hold; step up after the exit hold.
    val next = when {
      // A due step down takes precedence over a pending step up.
      wantsSmaller && now - stepDownSince >= WEAK_PATH_ENTER_HOLD_MS ->
        inputWidth.toDouble() / preferred!!
      floor > 1.0 && healthySince != 0L && now - healthySince >= WEAK_PATH_EXIT_HOLD_MS -> {
        // Carry the minimum estimate seen during the hold.
        val carried = healthyMinBps
        healthySince = 0L
        healthyMinBps = Long.MAX_VALUE
        widestCarried(carried, currentWidth, inputWidth)
      }
      else -> floor
    }
    if (next == floor) return null
    if (next < floor) healthySince = 0L
    floor = next
    stepDownSince = 0L // floor moved: dwell restarts
    return next
  }

  /** Re-evaluate the FPS cap this tick. Tier rises apply after a sustained hold,
   *  drops after FPS_DROP_READINGS readings; an application-limited reading never
   *  drops the tier. */
  private fun updateFramerate(estimateBps: Long, now: Long, applicationLimited: Boolean) {
    val want = fpsFor(estimateBps)
    when {
      want > estimateFps -> {
        if (fpsRiseSince == 0L) fpsRiseSince = now
        fpsRiseMinBps = minOf(fpsRiseMinBps, estimateBps)
        // The rise is applied only if the hold minimum still maps above the current tier. maxOf
        // keeps it from ever lowering the tier.
        if (now - fpsRiseSince >= FPS_RISE_HOLD_MS) {
          // Re-check the rise against the minimum seen during the hold.
          estimateFps = maxOf(estimateFps, fpsFor(fpsRiseMinBps))
          fpsRiseSince = 0L
          fpsRiseMinBps = Long.MAX_VALUE
        }
      }
      else -> {
        fpsRiseSince = 0L
        fpsRiseMinBps = Long.MAX_VALUE
        // An application-limited reading also resets the drop streak, since it falls to the else
        // branch.
        if (want < estimateFps && !applicationLimited) {
          fpsDropReadings++
          if (fpsDropReadings >= FPS_DROP_READINGS) {
            estimateFps = want
            fpsDropReadings = 0
          }
        } else {
          fpsDropReadings = 0
        }
      }
    }
    // Overrun shedding can only lower the cap below the estimate tier.
    framerateCap = minOf(estimateFps, overrunFps ?: Int.MAX_VALUE)
  }

  /**
   * A confirmed still screen clears any encoder-overrun hold and, when the last
   * estimate is healthy, restores full width.
   */
  fun onStillScreen(): Double? {
    encoderOverrunHold = false
    overrunSamples = 0
    overrunFps = null
    framerateCap = estimateFps
    // Restoring width needs a 500 kbps last estimate. The overrun state is cleared regardless.
    if (floor > 1.0 && lastEstimateBps >= STILL_RESTORE_MIN_BPS) {
      floor = 1.0
      healthySince = 0L
      healthyMinBps = Long.MAX_VALUE
      stepDownSince = 0L
      return 1.0
    }
    return null
  }

  /**
   * Motion resumed after a still: applies the step the last estimate calls for
   * if it is deeper than the current floor.
   */
  fun onMotionResumed(inputWidth: Int): Double? {
    val bps = lastEstimateBps
    if (bps <= 0L || inputWidth <= 0) return null
    val deepest = WEAK_PATH_STEPS.firstOrNull { bps < it.first } ?: return null
    if (deepest.second >= inputWidth) return null
    val deepestScale = inputWidth.toDouble() / deepest.second
    // This only deepens and returns null otherwise. Example: input 1920 at 300 kbps gives 1920 /
    // 1280 = 1.5.
    if (deepestScale <= floor) return null
    floor = deepestScale
    healthySince = 0L
    stepDownSince = 0L
    return deepestScale
  }

  /**
   * One window of encoder statistics. Returns a new absolute shrink factor when
   * it changed. Repeated overruns shrink to [VIDEO_SEND_WIDTH] when sustained,
   * otherwise shed an fps level, and only when none is left step down a width.
   */
  fun onEncodedWindow(
    avgQp: Double,
    encodedFps: Double,
    expectedFps: Double,
    encodedWidth: Int,
    inputWidth: Int,
    now: Long = System.currentTimeMillis(),
  ): Double? {
    // Low expected fps: the measured rate is the demand, not an overrun.
    if (expectedFps < OVERRUN_MIN_EXPECTED_FPS || encodedWidth <= 0 || inputWidth <= 0) {
      // Only the overrun streak resets here. The clean streak carries over.
      overrunSamples = 0
      return null
    }
    // After the retry delay, climb one fps tier; the hold ends once back at the top tier.
    overrunFps?.let { held ->
      if (encoderOverrunHold && now - overrunHoldSince >= OVERRUN_RETRY_MS) {
        // This climbs to the next higher tier, so held 8 becomes 12 and 12 becomes 20. From 20 the
        // next tier is the top one, 30, so the shed ends. A hold with no overrunFps ends only
        // through clean windows.
        overrunFps = FPS_TIERS.map { it.second }.lastOrNull { it > held }
          ?.takeIf { it < FPS_TIERS.first().second }
        if (overrunFps == null) encoderOverrunHold = false
        overrunHoldSince = now
        overrunSamples = 0
        framerateCap = minOf(estimateFps, overrunFps ?: Int.MAX_VALUE)
      }
    }
    // Example with an expected 30 fps: a window is pegged below 18 fps at QP 100 or more, and
    // clean at 25.5 fps or more with QP under 70.
    val pegged = avgQp >= OVERRUN_QP && encodedFps < expectedFps * OVERRUN_FPS_SHARE
    // pegged and clean are mutually exclusive; an ambiguous window (QP 70-100)
    // resets both streaks.
    val clean = avgQp < CLEAN_QP && encodedFps >= expectedFps * CLEAN_FPS_SHARE
    overrunSamples = if (pegged) overrunSamples + 1 else 0
    cleanSamples = if (clean) cleanSamples + 1 else 0
    // Release keeps the width floor. Clearing healthySince makes width recovery in update start a
    // fresh exit hold.
    if (encoderOverrunHold && cleanSamples >= CLEAN_SAMPLES_TO_RELEASE) {
      encoderOverrunHold = false
      overrunFps = null
      framerateCap = estimateFps
      healthySince = 0L
    }
    if (overrunSamples < OVERRUN_SAMPLES_TO_SHRINK) return null
    overrunSamples = 0
    val sustained =
      lastOverrunAt != 0L && now - lastOverrunAt <= SUSTAINED_OVERRUN_WINDOW_MS
    // This is recorded on every confirmed overrun, even one that changes nothing.
    lastOverrunAt = now
    // 1. Sustained overrun: shrink to VIDEO_SEND_WIDTH.
    if (sustained && encodedWidth > VIDEO_SEND_WIDTH + WIDTH_SLACK_PX) {
      // 1024 is narrower than every step, so once encoding at 1024, step 3 finds nothing deeper.
      val next = inputWidth.toDouble() / VIDEO_SEND_WIDTH
      if (next > floor) {
        floor = next
        encoderOverrunHold = true
        overrunHoldSince = now
        cleanSamples = 0
        healthySince = 0L
        stepDownSince = 0L
        return next
      }
    }
    // 2. Shed an fps level below the current cap, if one is left.
    FPS_TIERS.map { it.second }.firstOrNull { it < framerateCap }?.let { held ->
      overrunFps = held
      // Tiers are descending, so this sheds to the highest tier below the cap: 30 becomes 20.
      // Width is unchanged, hence null.
      framerateCap = minOf(estimateFps, held)
      encoderOverrunHold = true
      overrunHoldSince = now
      cleanSamples = 0
      healthySince = 0L
      return null
    }
    // 3. No fps level left: step down to the next narrower width.
    val deeper = WEAK_PATH_STEPS.map { it.second }
      .lastOrNull { it < encodedWidth - WIDTH_SLACK_PX } ?: return null
    // Never shallower than the current floor.
    val next = inputWidth.toDouble() / deeper
    // Example: encoded 1920 steps to 1600, and 1600 steps to 1280. At 1280, no narrower step
    // exists.
    if (next <= floor) return null
    floor = next
    encoderOverrunHold = true
    overrunHoldSince = now
    cleanSamples = 0
    healthySince = 0L
    stepDownSince = 0L
    return next
  }

}

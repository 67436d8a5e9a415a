package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import java.io.File
import java.io.FileWriter
import java.util.Locale

internal const val DESKTOP_TARGET_CAPTURE_FPS = 30

/** Lowered capture frame rate used while the share is idle (see [DESKTOP_IDLE_AFTER_MS]). */
private const val DESKTOP_IDLE_CAPTURE_FPS = 5

/** Sender-side cap on the outbound width of the screen track on an interactive share, in pixels. */
internal const val INTERACTIVE_MAX_SEND_WIDTH = 1920

/** How long the share has sent no frames before we regard it as idle. */
private const val DESKTOP_IDLE_AFTER_MS = 20_000L
private const val SETTLED_RESTORE_AFTER_MS = 3_000L
/** Minimum wall time after the settled-pin keyframe request before readiness decisions may act. */
private const val KEYFRAME_SETTLE_MS = 6_000L
/**
 * RESTORE clean-watch bar: an effective-qp window mean at or below this means the link
 * holds the current rung cleanly, so the track stays put.
 */
internal const val RESTORE_SETTLED_QP = 22.0

/** RESTORE burst cap: longest settle span before the comfort-stop fires unconditionally. */
internal const val RESTORE_SETTLE_MAX_MS = 45_000L
private const val MOTION_HEAVY_SAMPLES = 2
private const val MOTION_POLL_MS = 150L
private const val MOTION_STATS_POLL_MS = 500L
/** Average coded bytes/frame above this counts as heavy motion for the window. */
private const val MOTION_BYTES_PER_FRAME = 3_500L

private const val DESKTOP_MAX_CAPTURE_EDGE = 2560
/**
 * This caps the pixel count at 3,686,400, so a 2560-wide edge alone does not pass if the height
 * exceeds 1440.
 */
private const val DESKTOP_MAX_CAPTURE_PIXELS = 2560 * 1440
private const val DESKTOP_DIM_ALIGNMENT = 2
internal const val ENCODER_CONFIG_RETRY_INTERVAL_MS = 100L
/**
 * At the 100 ms retry interval, this allows about 50 attempts.
 */
internal const val ENCODER_CONFIG_MAX_WAIT_MS = 5_000L
internal const val LOCAL_MEDIA_STREAM_ID = "stream"
internal const val LOCAL_AUDIO_STREAM_ID = "audio"
internal const val LOCAL_SYSTEM_AUDIO_TRACK_ID = "systemAudio"
/** Local MediaStreamTrack id of the BYOM speaker sink. */
internal const val LOCAL_BYOM_SPEAKER_TRACK_ID = "byomSpeaker"
private const val CAPTURE_RESTART_DELAY_MS = 750L
private const val CAPTURE_THREAD_RECYCLE_INTERVAL_MS = 15_000L
private const val MAX_SYSTEM_AUDIO_RESTART_ATTEMPTS = 3
internal const val SHARE_SLEEP_HOLDER = "screen-share"
private const val SYSTEM_AUDIO_SLOW_RETRY_MS = 15_000L
private const val SYSTEM_AUDIO_STABLE_MS = 60_000L
private const val SYSTEM_AUDIO_RESTART_BASE_DELAY_MS = 600L

internal val DESKTOP_INITIAL_ENCODER_CONFIG = EncoderConfiguration(6_500_000L, 30, 1.0)

internal const val INBOUND_STATS_INTERVAL_MS = 4_000L
internal const val TX_STATS_LOG_INTERVAL_MS = 4_000L
internal const val SOFTWARE_CODEC_MAX_SEND_WIDTH = 1778

/** WebRTC field trials applied on desktop. */
internal val DESKTOP_FIELD_TRIALS: Map<String, String> = mapOf(
    "WebRTC-StrictPacingAndProbing" to "2.5,2000,80,40,-60,3",
    "WebRTC-ForcePlayoutDelay" to "min_ms:0,max_ms:400",
)

internal const val BWE_FOLLOW_SHARE = 0.85
internal const val BWE_FOLLOW_MAX_BPS = 8_000_000L
internal const val BWE_FOLLOW_MIN_INTERVAL_MS = 15_000L
internal const val AUDIO_MAX_BPS = 64_000
internal const val AUDIO_WEAK_PATH_MAX_BPS = 32_000
internal const val AUDIO_WEAK_PATH_BELOW_BPS = 1_200_000L
internal const val REDUCED_MAX_FPS = 8

internal val SOFTWARE_VIDEO_CODECS: Set<String> = setOf("VP8", "VP9", "AV1")
internal val SOFTWARE_ENCODER_NAMES: List<String> = listOf("libvpx", "libaom", "OpenH264")

/**
 * A negotiated channel is not announced in-band, so the remote peer must create its channel with
 * this same id.
 */
internal const val JVM_NEGOTIATED_DATA_CHANNEL_ID = 100

/**
 * The native candidate line is carried in sdp and exposed as candidate.
 */
internal fun RTCIceCandidate.toData() =
    IceCandidateData(sdpMid = sdpMid, sdpMLineIndex = sdpMLineIndex, candidate = sdp)

internal fun IceCandidateData.toNative() =
    RTCIceCandidate(sdpMid, sdpMLineIndex, candidate)

internal fun RTCSessionDescription.toData() =
    SessionDescriptionData(
        type = when (sdpType) {
            // A provisional answer is still an answer; only ROLLBACK, which has no counterpart,
            // is reported as Offer.
            RTCSdpType.OFFER   -> SdpType.Offer
            RTCSdpType.ANSWER, RTCSdpType.PR_ANSWER -> SdpType.Answer
            else               -> SdpType.Offer
        },
        sdp = sdp,
    )

internal fun SessionDescriptionData.toNative() =
    RTCSessionDescription(
        when (type) {
            // There is no else branch, so adding an SdpType value will stop this compiling until
            // it is mapped.
            SdpType.Offer  -> RTCSdpType.OFFER
            SdpType.Answer -> RTCSdpType.ANSWER
        },
        sdp,
    )

/** Launch self-heal for the macOS BYOM audio driver, run on a background daemon thread. No-op off macOS. */
internal fun ensureMacByomDriverUpToDateOnLaunch() {
    // A missing os.name reads as empty, so the check returns early. Locale.ROOT keeps the
    // lowercasing independent of the user's locale.
    if (!System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("mac")) return
    // This is a daemon thread, so an unfinished check never keeps the JVM from exiting.
    Thread {
        // BYOM diagnostics helper: prints, forwards to BYOMDiagnostics and appends to a /tmp log.
        fun diag(msg: String) {
            println(msg)
            BYOMDiagnostics.forward(msg)
            // Also append to /tmp so the full output can be followed with `tail -f`.
            runCatching { FileWriter(File("/tmp/byom_audio_debug.log"), true).use { it.write(msg + "\n") } }
        }
        // Failures are caught and logged here so they never escape the background thread.
        runCatching { DesktopWebRtcEngine.MacosByomAudioInstaller.ensureLatestInstalled(::diag) }
            .onFailure { diag("BYOM_AUDIO: ⚠\uFE0F launch driver check failed: ${it.message}") }
    }.apply { isDaemon = true; name = "sharex-driver-selfheal"; start() }
}

/** Launch self-heal for the macOS BYOM camera extension; mirrors [ensureMacByomDriverUpToDateOnLaunch]. */
internal fun ensureMacByomCameraUpToDateOnLaunch() {
    if (!System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("mac")) return
    Thread {
        // BYOM_CAMERA diagnostics helper; writes to the same /tmp log as the audio driver check.
        fun diag(msg: String) {
            println(msg)
            BYOMDiagnostics.forward(msg)
            // If the log file cannot be written, the error is swallowed, so it never aborts the
            // camera check.
            runCatching { FileWriter(File("/tmp/byom_audio_debug.log"), true).use { it.write(msg + "\n") } }
        }
        runCatching { MacosByomCameraInstaller.ensureLatestInstalled(::diag) }
            .onFailure { diag("BYOM_CAMERA: ⚠\uFE0F launch camera check failed: ${it.message}") }
    }.apply { isDaemon = true; name = "sharex-camera-selfheal"; start() }
}

package com.jalvetor.sharex.share.shared

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.ui.theme.appBackground
import dev.onvoid.webrtc.media.video.VideoTrack

private const val RENDER_IDLE_EXIT_MS = 2_000L

/** Renders a WebRTC [track] into a Compose canvas via a remembered [VideoTrackPanel]. */
@Composable
fun VideoRenderer(
    track: VideoTrack?,
    modifier: Modifier,
    debugLabel: String?,
    onFrameAspectRatioChanged: ((Float?) -> Unit)?,
) {
    // Remembered so recomposition keeps one panel, and the sink added to the track stays the
    // object the canvas draws.
    val panel = remember { VideoTrackPanel() }

    panel.setDebugLabel(debugLabel)
    panel.onAspectRatioChanged = onFrameAspectRatioChanged

    Canvas(
        modifier = modifier.background(appBackground),
    ) {
        panel.draw(this)
    }

    val rendererLabel = debugLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "unlabeled"

    // Keyed on track and label, so a change in either runs onDispose first, removing the old sink
    // and releasing the old key before re-adding.
    DisposableEffect(track, rendererLabel) {
        if (track != null) {
            println("VIDEO_RENDERER: label=$rendererLabel adding video track to renderer")
            track.addSink(panel)
            // Acquire and release build the same "video:<label>" key, so each pair balances; null
            // or blank labels all share "video:unlabeled".
            DisplaySleepInhibitor.acquire("video:$rendererLabel")
        } else {
            println("VIDEO_RENDERER: label=$rendererLabel track is null, cannot render")
        }

        onDispose {
            // Teardown runs only for a non-null track, matching the acquire that happens only
            // then.
            track?.let {
                println("VIDEO_RENDERER: label=$rendererLabel removing video track from renderer")
                it.removeSink(panel)
                panel.discardPendingFrame()
                panel.closeImages()
                DisplaySleepInhibitor.release("video:$rendererLabel")
            }
        }
    }
}

// ---- YUV -> RGB lookup tables -----------------------------------------------------------------
//
// Fixed-point BT.601 coefficients scaled by 256, one entry per 8-bit sample value.

private const val ALPHA_OPAQUE = 0xFF.shl(24)

/** Studio-range luma term: 298 * (y - 16) plus 128 for rounding. */
internal val Y_TERM = IntArray(256) { 298 * (it - 16) + 128 }

/** Same as [Y_TERM], without the studio-range offset, for full-range sources. */
internal val Y_TERM_FULL = IntArray(256) { 256 * it + 128 }

// Full-range chroma contributions.
internal val R_FROM_V_FULL = IntArray(256) { 359 * (it - 128) }
internal val G_FROM_U_FULL = IntArray(256) { -88 * (it - 128) }
internal val G_FROM_V_FULL = IntArray(256) { -183 * (it - 128) }
internal val B_FROM_U_FULL = IntArray(256) { 454 * (it - 128) }

private const val FULL_RANGE_HIGH_LUMA = 0xf5

private const val FULL_RANGE_LOW_LUMA = 0x8

/** The default studio-range BT.601 conversion. */
internal val R_FROM_V = IntArray(256) { 409 * (it - 128) }

internal val G_FROM_U = IntArray(256) { -100 * (it - 128) }

internal val G_FROM_V = IntArray(256) { -208 * (it - 128) }

internal val B_FROM_U = IntArray(256) { 516 * (it - 128) }

/** No-op on this platform. */
fun setVideoOverlayViewportInsetTop(px: Int) {
}

/** No-op on this platform. */
fun setVideoOverlayViewportInsetBottom(px: Int) {
}

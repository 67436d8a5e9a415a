/*
 * Shows a WebRTC video track in desktop Compose by embedding a Swing panel that serves as the
 * track's frame sink. Each recomposition passes the current label and aspect-ratio callback to
 * that one panel. The panel is attached as a sink when a track arrives and detached when the track
 * changes or the composable leaves.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import dev.onvoid.webrtc.media.video.VideoTrack

/**
 * Per-byte lookup tables of fixed-point YUV-to-RGB terms; for example Y_TERM[16] is 128 and
 * R_FROM_V[128] is 0, so chroma at 128 adds no tint.
 */
internal val Y_TERM = IntArray(256) { 298 * (it - 16) + 128 }

internal val R_FROM_V = IntArray(256) { 409 * (it - 128) }

internal val G_FROM_U = IntArray(256) { -100 * (it - 128) }

internal val G_FROM_V = IntArray(256) { -208 * (it - 128) }

internal val B_FROM_U = IntArray(256) { 516 * (it - 128) }

private const val ALPHA_OPAQUE = 0xFF000000.toInt()

private const val MIN_RENDER_INTERVAL_MS = 16L // ~60fps

@Composable
fun VideoRenderer(
    track: VideoTrack?,
    modifier: Modifier,
    debugLabel: String?,
    onFrameAspectRatioChanged: ((Float) -> Unit)?,
) {
    // remember keeps one panel across recompositions, so onDispose removes the same sink that was
    // added.
    val panel = remember { VideoTrackPanel() }
    panel.debugLabel = debugLabel
    panel.onAspectRatioChanged = onFrameAspectRatioChanged
    val appBackground = com.jalvetor.sharex.ui.theme.appBackground

    SwingPanel(
        factory = { panel },
        modifier = modifier,
        background = appBackground,
    )

    val label = debugLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "unlabeled"
    // Keyed on track and label, so a change runs onDispose for the old track before the new one is
    // attached.
    DisposableEffect(track, label) {
        if (track != null) {
            println("VIDEO_RENDERER: label=$label adding video track to renderer")
            track.addSink(panel)
        } else {
            println("VIDEO_RENDERER: label=$label track is null, cannot render")
        }
        onDispose {
            if (track != null) {
                println("VIDEO_RENDERER: label=$label removing video track from renderer")
                track.removeSink(panel)
            }
        }
    }
}

/** Top inset for the video overlay; not used on desktop. */
fun setVideoOverlayViewportInsetTop(px: Int) {
}

/** Bottom inset for the video overlay; not used on desktop. */
fun setVideoOverlayViewportInsetBottom(px: Int) {
}

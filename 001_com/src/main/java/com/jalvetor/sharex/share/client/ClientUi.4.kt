package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.setVideoOverlayViewportInsetBottom
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.control
import galvofen.composeapp.generated.resources.control_on
import galvofen.composeapp.generated.resources.requesting

@Composable
fun BoxWithConstraintsScope.RemoteInputLayer(
    onRemoteInput: (RemoteInputEvent) -> Unit,
    videoAspectRatio: MutableState<Float?>,
) {
    val containerWidth = maxWidth
    val containerHeight = maxHeight
    // Guards against a zero-height container, where Dp division would not give a usable ratio; 1f
    // is the fallback. Example: 400dp by 300dp gives 1.33, so a 16:9 video (1.78) is width-limited
    // and becomes 400 by 225.
    val containerAspectRatio = if (containerHeight > 0.dp) containerWidth / containerHeight else 1f

    // Size the overlay to the video's bounds inside the container:
    // fill the limiting dimension, then derive the other from the video aspect ratio.
    val overlayModifier = videoAspectRatio.value?.let { videoAspect ->
        if (videoAspect >= containerAspectRatio) {
            // Width-limited: fill width, height follows aspect ratio
            Modifier.fillMaxWidth().aspectRatio(videoAspect)
        } else {
            // Height-limited: fill height, width follows aspect ratio
            Modifier.fillMaxHeight().aspectRatio(videoAspect, matchHeightConstraintsFirst = true)
        }
    } ?: Modifier.fillMaxSize()

    // While the video aspect ratio is still null, the overlay fills the whole container.
    RemoteInputOverlay(
        modifier = overlayModifier,
        onRemoteInput = onRemoteInput,
    )
}

// Reserves the measured height at the bottom of the video overlay viewport.
private fun updateVideoOverlayInset(size: IntSize) {
    setVideoOverlayViewportInsetBottom(size.height)
}

@Composable
fun RowScope.ControlButtonLabel(
    remoteControlRequested: Boolean,
    remoteControlActive: Boolean,
) {
    Text(
        text =
            when {
                // A pending request takes precedence, so "requesting" shows even if control is
                // already marked active.
                remoteControlRequested -> stringResource(Res.string.requesting)
                remoteControlActive -> stringResource(Res.string.control_on)
                else -> stringResource(Res.string.control)
            },
        style =
            MaterialTheme.typography.labelMedium.copy(
                fontWeight = FontWeight.SemiBold,
            ),
    )
}

// Records the parent size and, until the button has been placed, puts the
// floating button near the bottom-right corner.
private fun onParentSizeChanged(
    size: IntSize,
    fabSizePx: Float,
    density: Density,
    parentSize: MutableState<IntSize>,
    fabOffset: MutableState<Offset?>,
) {
    parentSize.value = size
    // The default position is computed only once. Later parent resizes update parentSize but never
    // move a button that already has an offset.
    if (fabOffset.value == null) {
        fabOffset.value =
            with(density) {
                // Example: width 1080px, a 168px button, density 2.625 (16dp = 42px) gives x =
                // 870. The bottom gap is larger (80dp) than the right gap (16dp).
                Offset(
                    x = size.width - fabSizePx - 16.dp.toPx(),
                    y = size.height - fabSizePx - 80.dp.toPx(),
                )
            }
    }
}

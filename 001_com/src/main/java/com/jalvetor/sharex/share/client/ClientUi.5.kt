package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.AppTextStyles
import com.jalvetor.sharex.ui.theme.errorColor
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import dev.onvoid.webrtc.media.video.VideoTrack

@Composable
private fun BoxWithConstraintsScope.connectedDeviceScreenOverlay(
    onRemoteInput: (RemoteInputEvent) -> Unit,
    videoAspectRatio: MutableState<Float?>,
) {
    // Fit the overlay to the video's aspect ratio inside the available box;
    // fill the whole box while the ratio is unknown.
    val screenAspect = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
    // Video wider than the box fills the width; narrower fills the height, so the overlay never
    // overflows. With a 1600x900 box (1.78) and ratio 2.0 the overlay is 1600x800; with ratio 1.33
    // it is 1200x900. A zero-height box is treated as aspect 1.
    val overlayModifier = videoAspectRatio.value?.let { ratio ->
        if (ratio >= screenAspect) {
            Modifier
                .fillMaxWidth()
                .aspectRatio(ratio, matchHeightConstraintsFirst = false)
        } else {
            Modifier
                .fillMaxHeight()
                .aspectRatio(ratio, matchHeightConstraintsFirst = true)
        }
    } ?: Modifier.fillMaxSize()
    RemoteInputOverlay(
        onRemoteInput = onRemoteInput,
        modifier = overlayModifier,
    )
}

private fun connectedDeviceScreenControlsSize(controlsSize: MutableState<IntSize>): IntSize =
    controlsSize.value

private fun setConnectedDeviceScreenControlsSize(
    controlsSize: MutableState<IntSize>,
    size: IntSize,
) {
    controlsSize.value = size
}

@Composable
fun connectedDeviceScreenRemoteControls(
    controlsSize: MutableState<IntSize>,
    hostVideoTrack: VideoTrack?,
    remoteControlActive: Boolean,
    onStopRemoteControl: () -> Unit,
    onRequestRemoteControl: () -> Unit,
    remoteControlRequested: Boolean,
    onStopMirroring: () -> Unit,
) {
    // The row's measured size is written into the shared state after layout and again whenever it
    // changes.
    Row(
        // Track the measured size of the controls row.
        modifier = Modifier.onSizeChanged { size: IntSize ->
            setConnectedDeviceScreenControlsSize(controlsSize, size)
        },
        horizontalArrangement = Arrangement.spacedBy(AppDimens.dp8),
        verticalAlignment = Alignment.Top,
    ) {
        if (hostVideoTrack != null) {
            // Remote control is offered only while a host video track exists; the button stays
            // disabled while a request is pending, so repeated requests cannot be sent.
            OutlinedButton(
                onClick = when {
                    // The same button toggles: stop while control is active, otherwise request it.
                    remoteControlActive -> onStopRemoteControl
                    else -> onRequestRemoteControl
                },
                enabled = !remoteControlRequested,
                shape = RoundedCornerShape(AppDimens.dp16),
                border = BorderStroke(
                    AppDimens.dp1,
                    when {
                        remoteControlActive -> primaryAccent
                        else -> textPrimary.copy(alpha = 0.6f)
                    },
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Color.Black.copy(alpha = 0.35f),
                    contentColor = when {
                        remoteControlActive -> primaryAccent
                        else -> textPrimary
                    },
                ),
                modifier = Modifier.height(AppDimens.dp32),
            ) {
                // The label runs in the button content's RowScope, so it can use row-scoped modifiers.
                ControlButtonLabel(
                    remoteControlRequested = remoteControlRequested,
                    remoteControlActive = remoteControlActive,
                )
            }
        }

        // Stopping mirroring is always shown, even without a host video track.
        OutlinedButton(
            onClick = onStopMirroring,
            shape = RoundedCornerShape(AppDimens.dp16),
            border = BorderStroke(AppDimens.dp1, errorColor),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Color.Black.copy(alpha = 0.35f),
                contentColor = errorColor,
            ),
            modifier = Modifier.height(AppDimens.dp32),
        ) {
            Text(
                "Stop Mirroring",
                style = AppTextStyles.labelSmall.copy(fontWeight = FontWeight.Medium),
                fontSize = 11.sp,
                color = errorColor,
            )
        }
    }
}

/*
 * Builds the client's Compose UI pieces: a broadcast confirmation dialog, a send-file card that
 * shows transfer progress, generic action cards, remote-control and stop-mirroring buttons, and a
 * draggable floating button. A transparent input overlay is sized to the video's displayed area so
 * remote input covers the frame and not the surrounding bars. Several pieces share caller-owned
 * MutableState: videoAspectRatio drives overlay sizing, and parentSize, fabOffset and showControls
 * link the parent-size handler with the floating button. Outer composables such as
 * BroadcastConfirmationScreen and SendFileActionItem wrap a Card and hand their state to
 * ColumnScope content functions, which do the actual layout.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvetor.sharex.share.client.desktop.DesktopClientHomeScreen
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.setVideoOverlayViewportInsetBottom
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.AppTextStyles
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.errorColor
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import dev.onvoid.webrtc.media.video.VideoTrack
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.check_icon
import galvofen.composeapp.generated.resources.close
import galvofen.composeapp.generated.resources.control
import galvofen.composeapp.generated.resources.control_on
import galvofen.composeapp.generated.resources.end_screen_casting
import galvofen.composeapp.generated.resources.file_transfer_icon
import galvofen.composeapp.generated.resources.ic_cast
import galvofen.composeapp.generated.resources.record_icon
import galvofen.composeapp.generated.resources.requesting
import galvofen.composeapp.generated.resources.screen_broadcasting
import galvofen.composeapp.generated.resources.send_file
import galvofen.composeapp.generated.resources.send_file_desc
import galvofen.composeapp.generated.resources.start_broadcast
import galvofen.composeapp.generated.resources.start_mirroring
import galvofen.composeapp.generated.resources.stop_broadcast
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Entry composable for the client home; all layout and state handling happen in
 * DesktopClientHomeScreen, which receives the controller unchanged.
 */
@Composable
fun ClientHomeScreen(controller: ClientController) {
    // This JVM program's platformName always starts with "Desktop", so the desktop layout is the
    // only one; the mobile navigation is not part of this build.
    DesktopClientHomeScreen(controller)
}

/**
 * Broadcast Confirmation Screen.
 *
 * Shown as a dialog that asks for confirmation before broadcasting to the room.
 *
 * @param roomName Name of the room
 * @param isBroadcasting Whether a broadcast is currently running
 * @param modifier Modifier for the screen
 * @param onPrimaryAction Called when the primary action is tapped
 * @param onClose Called when the dialog is dismissed or closed
 */
@Composable
fun BroadcastConfirmationScreen(
    roomName: String,
    isBroadcasting: Boolean,
    modifier: Modifier = Modifier,
    onPrimaryAction: () -> Unit = {},
    onClose: () -> Unit = {},
) {
    // This runs on every composition, not only the first, so each recomposition of the dialog is
    // logged with the room name.
    println("🎯 BroadcastConfirmationScreen: COMPOSING - roomName=$roomName")

    // Back press and a click outside both route to onClose, the same callback as the close icon.
    // usePlatformDefaultWidth = false lets the card size itself instead of taking the platform's
    // default dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Card's content lambda supplies the ColumnScope receiver that
        // BroadcastConfirmationContent requires.
        Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
            // The caller's modifier is not applied to the dialog or the card; it reaches only the
            // room-name Text inside the content.
            BroadcastConfirmationContent(
                modifier = modifier,
                onClose = onClose,
                isBroadcasting = isBroadcasting,
                onPrimaryAction = onPrimaryAction,
                roomName = roomName,
            )
        }
    }
}

@Composable
fun SendFileActionItem(
    fileTransferState: FileTransferState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the Transferring state counts as busy; every other FileTransferState leaves the card
    // clickable.
    val isTransferring = fileTransferState is FileTransferState.Transferring

    // The card is disabled during a transfer, and the onClick guard checks the same flag again, so
    // the callback is skipped while a transfer runs.
    Card(
        onClick = {
            if (!isTransferring) {
                onClick()
            }
        },
        modifier = modifier.fillMaxWidth(),
        enabled = !isTransferring,
        shape = RoundedCornerShape(AppDimens.dp12),
        colors = CardDefaults.cardColors(containerColor = appSurface),
        border = BorderStroke(AppDimens.dp1, appSurface),
    ) {
        // The content casts the state to Transferring whenever the flag is true, so the flag must
        // be derived from this same state, as it is here.
        SendFileActionItemContent(isTransferring, fileTransferState)
    }
}

@Composable
fun ActionItem(
    icon: DrawableResource,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // A null onClick disables the card, which then uses appBackground as its disabled colour;
    // onClick?.invoke() then does nothing.
    Card(
        onClick = { onClick?.invoke() },
        modifier = modifier.fillMaxWidth(),
        enabled = onClick != null,
        shape = RoundedCornerShape(AppDimens.dp12),
        colors = CardDefaults.cardColors(containerColor = appSurface, disabledContainerColor = appBackground),
        border = BorderStroke(AppDimens.dp1, appSurface),
    ) {
        ActionItemContent(icon, title, subtitle)
    }
}

/**
 * Declared on BoxWithConstraintsScope so it can read the container's maxWidth and maxHeight and
 * fit the input overlay to the video.
 */
@Composable
fun BoxWithConstraintsScope.RemoteInputLayer(
    onRemoteInput: (RemoteInputEvent) -> Unit,
    videoAspectRatio: MutableState<Float?>,
) {
    val containerWidth = maxWidth
    val containerHeight = maxHeight
    // Dp divided by Dp yields a plain Float ratio. Zero height falls back to 1f to avoid dividing
    // by zero. Example: a 1200×800 dp container gives 1.5.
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

    // Passing the computed modifier gives the overlay the video's displayed bounds rather than the
    // whole container.
    RemoteInputOverlay(
        modifier = overlayModifier,
        onRemoteInput = onRemoteInput,
    )
}

// Reserves the measured height at the bottom of the video overlay viewport.
private fun updateVideoOverlayInset(size: IntSize) {
    // Only the height is passed on, in pixels as measured; the width of the measured element is
    // ignored.
    setVideoOverlayViewportInsetBottom(size.height)
}

@Composable
fun RowScope.ControlButtonLabel(
    remoteControlRequested: Boolean,
    remoteControlActive: Boolean,
) {
    // The when branches are checked in order, so a pending request shows "requesting" even if
    // control is also active.
    Text(
        text =
            when {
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
    // The size is stored on every change, so the floating button's drag clamping always uses the
    // current parent bounds.
    parentSize.value = size
    // The default corner position is set only while no offset exists, so later resizes never move
    // a button the user has placed. Example at density 1: a 1000×700 px parent with a 44 px button
    // gives x = 1000 − 44 − 16 = 940 and y = 700 − 44 − 80 = 576.
    if (fabOffset.value == null) {
        fabOffset.value =
            with(density) {
                Offset(
                    x = size.width - fabSizePx - AppDimens.dp16.toPx(),
                    y = size.height - fabSizePx - AppDimens.dp80.toPx(),
                )
            }
    }
}

/**
 * Uses the same sizing rule as RemoteInputLayer: fill the limiting side of the box, and let the
 * video ratio set the other side.
 */
@Composable
private fun BoxWithConstraintsScope.connectedDeviceScreenOverlay(
    onRemoteInput: (RemoteInputEvent) -> Unit,
    videoAspectRatio: MutableState<Float?>,
) {
    // Fit the overlay to the video's aspect ratio inside the available box;
    // fill the whole box while the ratio is unknown.
    val screenAspect = if (maxHeight > 0.dp) maxWidth / maxHeight else 1f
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

@Composable
fun ConnectedDeviceRemoteControls(
    controlsSize: MutableState<IntSize>,
    hostVideoTrack: VideoTrack?,
    remoteControlActive: Boolean,
    onStopRemoteControl: () -> Unit,
    onRequestRemoteControl: () -> Unit,
    remoteControlRequested: Boolean,
    onStopMirroring: () -> Unit,
) {
    // The row's pixel size is written to controlsSize after each layout change, and composables
    // that read that state recompose when it changes.
    Row(
        // Track the measured size of the controls row.
        modifier = Modifier.onSizeChanged { size: IntSize ->
            controlsSize.value = size
        },
        horizontalArrangement = Arrangement.spacedBy(AppDimens.dp8),
        verticalAlignment = Alignment.Top,
    ) {
        // The remote-control button is shown only while a host video track exists; the
        // stop-mirroring button is always shown.
        if (hostVideoTrack != null) {
            OutlinedButton(
                onClick = when {
                    remoteControlActive -> onStopRemoteControl
                    else -> onRequestRemoteControl
                },
                enabled = !remoteControlRequested,
                shape = RoundedCornerShape(AppDimens.dp16),
                border = BorderStroke(
                    AppDimens.dp1,
                    when {
                        // The accent border and content colour mark active control; otherwise the
                        // button uses dimmed text colours.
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

@Composable
private fun ConnectedDeviceFab(
    fabSizePx: Float,
    showControls: MutableState<Boolean>,
    fabOffset: MutableState<Offset>,
    parentSize: MutableState<IntSize>
) {
    // Dragging moves the button inside the parent bounds; a tap without movement toggles the controls.
    val dragHandler = remember(fabSizePx) {
        PointerInputEventHandler {
            awaitEachGesture {
                // awaitFirstDown waits for a press, then drag follows that pointer until it is
                // released.
                val down = awaitFirstDown()
                var dragged = false
                drag(down.id) { change ->
                    val delta = change.positionChange()
                    // Zero-length moves are ignored, so a press that never moves leaves dragged
                    // false and counts as a tap.
                    if (delta != Offset.Zero) {
                        dragged = true
                        // coerceAtLeast(0f) keeps the range valid when the parent is smaller than
                        // the button, because coerceIn throws if its maximum is below its minimum.
                        // Example: a 300 px wide parent with a 44 px button gives maxX = 256, so
                        // an offset of 250 plus a delta of 20 is clamped to 256.
                        val maxX = (parentSize.value.width - fabSizePx).coerceAtLeast(0f)
                        val maxY = (parentSize.value.height - fabSizePx).coerceAtLeast(0f)
                        val next = fabOffset.value + delta
                        fabOffset.value = Offset(
                            x = next.x.coerceIn(0f, maxX),
                            y = next.y.coerceIn(0f, maxY)
                        )
                        // The change is consumed so other pointer handlers do not react to the
                        // same movement.
                        change.consume()
                    }
                }
                // Any movement at all counts as a drag, so even a slight jitter during a press
                // stops the controls from toggling.
                if (!dragged) {
                    showControls.value = !showControls.value
                }
            }
        }
    }

    // Clipping comes before background, so the fill is circular. Drag clamping uses fabSizePx, so
    // that value has to be the pixel size of this 44 dp box for the button to stop at the edges.
    fun Modifier.fabModifier(): Modifier = this
        .size(AppDimens.dp44)
        .shadow(AppDimens.dp6, CircleShape)
        .clip(CircleShape)
        .background(if (showControls.value) primaryAccent else Color.Black.copy(alpha = 0.55f))
        .border(AppDimens.dp1, if (showControls.value) primaryAccent else textPrimary.copy(alpha = 0.25f), CircleShape)

    Box(
        modifier = Modifier
            .fabModifier()
            .pointerInput(Unit, dragHandler),
        contentAlignment = Alignment.Center
    ) {
        // The icon, its description and its tint all follow showControls: a close icon on the
        // accent colour while the controls are open, and a touch icon otherwise.
        Icon(
            imageVector = if (showControls.value) Icons.Default.Close else Icons.Outlined.TouchApp,
            contentDescription = if (showControls.value) "Hide controls" else "Show controls",
            tint = if (showControls.value) Color.Black else textPrimary,
            modifier = Modifier.size(AppDimens.dp22)
        )
    }
}

// Label of the mirroring button: "end casting" while mirroring, cast icon and "start mirroring" otherwise
@Composable
private fun RowScope.MirroringButtonContent(isMirroring: Boolean) {
    // While mirroring, the label is text only; otherwise a cast icon comes before the start text.
    if (isMirroring) {
        Text(
            text = stringResource(Res.string.end_screen_casting),
            color = textPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    } else {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                painter = painterResource(Res.drawable.ic_cast),
                contentDescription = null,
                modifier = Modifier.size(AppDimens.dp24)
            )
            Spacer(modifier = Modifier.width(AppDimens.dp12))
            Text(
                text = stringResource(Res.string.start_mirroring),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

// Content of the broadcast confirmation card: the close button, the room name
// row, and the primary action button that changes with the broadcast state.
@Composable
internal fun ColumnScope.BroadcastConfirmationContent(
	onClose: () -> Unit,
	isBroadcasting: Boolean,
	onPrimaryAction: () -> Unit,
	roomName: String,
	modifier: Modifier
) {
	// The Box layers the close button over the full-width column, and TopEnd alignment pins it to
	// the corner above the icon.
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.padding(
				horizontal = AppDimens.dp20,
				vertical = AppDimens.dp24,
			),
	) {
		IconButton(
			onClick = onClose,
			modifier = Modifier.size(AppDimens.dp28).align(Alignment.TopEnd),
		) {
			Icon(imageVector = Icons.Rounded.Close, contentDescription = stringResource(Res.string.close))
		}

		Column(
			modifier = Modifier.fillMaxWidth(),
			horizontalAlignment = Alignment.CenterHorizontally,
		) {
			// Color.Unspecified keeps the drawable's own colours instead of tinting it.
			Icon(painter = painterResource(Res.drawable.record_icon), contentDescription = null, tint = Color.Unspecified)
			Spacer(Modifier.height(AppDimens.dp4))
			Text(
				text = stringResource(Res.string.screen_broadcasting),
				color = textPrimary, style = MaterialTheme.typography.bodySmall,
			)
			Spacer(Modifier.height(AppDimens.dp24))
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.border(width = AppDimens.dp1, color = appBorder)
					.padding(AppDimens.dp10),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically,
			) {
				// This is the only element that uses the caller's modifier.
				Text(
					text = roomName, modifier = modifier,
					color = textPrimary, style = MaterialTheme.typography.titleMedium,
				)
				Icon(painter = painterResource(Res.drawable.check_icon), contentDescription = null, modifier = Modifier.size(AppDimens.dp24), tint = Color.Unspecified)
			}

			Spacer(Modifier.height(AppDimens.dp24))

			// Both buttons call the same onPrimaryAction, so the caller decides whether it starts
			// or stops, based on the isBroadcasting value it passed in.
			if (!isBroadcasting) {
				Button(
					onClick = onPrimaryAction,
					modifier = Modifier.fillMaxWidth().height(AppDimens.dp52),
					shape = RoundedCornerShape(AppDimens.dp12),
					colors = ButtonDefaults.buttonColors(
						containerColor = primaryAccent,
					),
				) { Text(text = stringResource(Res.string.start_broadcast)) }
			} else {
				OutlinedButton(
					onClick = onPrimaryAction,
					modifier = Modifier.fillMaxWidth().height(AppDimens.dp52),
					shape = RoundedCornerShape(AppDimens.dp12),
					colors = ButtonDefaults.outlinedButtonColors(
						contentColor = primaryAccent,
					),
					border = BorderStroke(AppDimens.dp1, primaryAccent),
				) {
					Text(text = stringResource(Res.string.stop_broadcast))
				}
			}
		}
	}
}

// Content of the send-file action card: a progress indicator while a transfer
// runs and an icon otherwise, followed by the send-file title and description.
@Composable
fun ColumnScope.SendFileActionItemContent(
    isTransferring: Boolean,
    fileTransferState: FileTransferState?
) {
    Row(
        modifier = Modifier
            .padding(AppDimens.dp16)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier.size(AppDimens.dp36),
            contentAlignment = Alignment.Center
        ) {
            // Precondition: when isTransferring is true, fileTransferState must be a Transferring
            // instance, or the cast throws ClassCastException.
            if (isTransferring) {
                val progress =
                    (fileTransferState as FileTransferState.Transferring).progress
                // Determinate progress only while strictly between 0 and 1
                if (progress > 0f && progress < 1f) {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(AppDimens.dp30),
                        color = primaryAccent,
                        strokeWidth = 3.dp
                    )
                } else {
                    // Indeterminate spinner at 0 or at completion
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppDimens.dp30),
                        color = primaryAccent,
                        strokeWidth = 3.dp
                    )
                }
            } else {
                // The idle icon is drawn untinted at the full 36 dp box size, while the spinners
                // use 30 dp.
                val painter = painterResource(Res.drawable.file_transfer_icon)
                Icon(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.size(AppDimens.dp36),
                    tint = Color.Unspecified
                )
            }
        }

        Spacer(modifier = Modifier.width(AppDimens.dp12))

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Res.string.send_file),
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = stringResource(Res.string.send_file_desc),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

// Card content of the action item: an icon beside a column with the title and subtitle.
@Composable
@Suppress("FunctionName")
internal fun ColumnScope.ActionItemContent(
    icon: DrawableResource,
    title: String,
    subtitle: String
    ) {
    // Same layout as the send-file content, but the icon, title and subtitle come from the caller
    // instead of fixed resources.
    Row(
        modifier = Modifier.padding(AppDimens.dp16)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Color.Unspecified keeps the caller's drawable in its own colours.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp36),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(AppDimens.dp12))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                subtitle,
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

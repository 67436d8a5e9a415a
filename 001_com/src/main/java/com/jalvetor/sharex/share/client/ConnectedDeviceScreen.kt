/*
 * Renders the client side of a connected session and picks one of two layouts from
 * isReverseMirroring. During reverse mirroring the host's video track fills the screen. While
 * remote control is active, a transparent overlay sized to the video's aspect ratio turns taps and
 * scroll-wheel events into RemoteInputEvent values passed to onRemoteInput. Web and Desktop get a
 * fixed control bar under the video; other platforms get a draggable floating button whose tap
 * toggles a popup with the same controls, placed using remembered state for the parent size,
 * button offset and popup size. Otherwise a static panel shows network status, room name, a
 * mirroring toggle, action items and a disconnect button, and every action leaves only through the
 * callback parameters.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.NetworkStatusLabel
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.VideoRenderer
import com.jalvetor.sharex.share.shared.getPlatformName
import com.jalvetor.sharex.ui.theme.AppBackground
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.AppSurface
import com.jalvetor.sharex.ui.theme.ErrorColor
import com.jalvetor.sharex.ui.theme.PrimaryAccent
import com.jalvetor.sharex.ui.theme.TextPrimary
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.connected_to
import galvofen.composeapp.generated.resources.devices_icon_vector
import galvofen.composeapp.generated.resources.disconnect
import galvofen.composeapp.generated.resources.remote_control_requested
import galvofen.composeapp.generated.resources.request_remote_control
import galvofen.composeapp.generated.resources.reverse_screen
import galvofen.composeapp.generated.resources.reverse_screen_desc
import galvofen.composeapp.generated.resources.reverse_screen_icon
import galvofen.composeapp.generated.resources.start_screen_mirroring
import galvofen.composeapp.generated.resources.stop
import galvofen.composeapp.generated.resources.stop_remote_control
import galvofen.composeapp.generated.resources.stop_screen_mirroring
import galvofen.composeapp.generated.resources.waiting_for_host_screen

/**
 * Connected state. During reverse mirroring shows the host's video: with a bottom control bar on
 * Web/Desktop, with a draggable floating button and a controls popup on other platforms.
 * Otherwise shows the normal "Connected to Room" content.
 */
@Composable
fun ConnectedDeviceScreen(
    networkStatus: NetworkStatus,
    roomName: String,
    isMirroring: Boolean = false,
    isReverseMirroring: Boolean = false,
    hostVideoTrack: VideoTrack? = null,
    fileTransferState: FileTransferState? = FileTransferState.Idle,
    remoteControlActive: Boolean = false,
    remoteControlRequested: Boolean = false,
    byomCameraTrack: VideoTrack? = null,
    modifier: Modifier = Modifier,
    onStartMirroring: () -> Unit = {},
    onStartReverseMirroring: () -> Unit = {},
    onStopMirroring: () -> Unit = {},
    onSendFileClick: () -> Unit = {},
    onDisconnect: () -> Unit = {},
    onRequestRemoteControl: () -> Unit = {},
    onStopRemoteControl: () -> Unit = {},
    onRemoteInput: (RemoteInputEvent) -> Unit = {},
) {
    // The layout is chosen from the flag on each recomposition. When the flag flips, the other
    // branch leaves composition and its remembered state (aspect ratio, button offset, popup
    // visibility) is discarded, so a later return starts fresh.
    if (isReverseMirroring) {
        // Only the prefix of the returned name is checked: any name starting with "Web" or
        // "Desktop" gets the bottom bar layout, and every other name gets the floating button
        // layout.
        val platformName = getPlatformName()
        // Web/Desktop: video + bottom control bar.
        if (platformName.startsWith("Web") ||
            platformName.startsWith("Desktop")) {
            // Holds the last aspect ratio reported by VideoRenderer and is read by the input
            // overlay. It stays null until the renderer reports one, and while null the overlay
            // simply fills the video area.
            val videoAspectRatio = remember { mutableStateOf<Float?>(null) }
            // Keyed on Unit, so it runs once when this branch enters composition, and its dispose
            // block runs when the branch leaves; that dispose block does nothing.
            DisposableEffect(Unit) {
                onDispose { }
            }

            // The black background shows behind any part of the area that the video does not
            // cover.
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black)
            ) {
                // Video area takes all height above the control bar.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Until the host's track arrives, the area shows a waiting message instead of
                    // the renderer. No input overlay is composed then, so taps and scrolls cannot
                    // be sent without a video.
                    if (hostVideoTrack != null) {
                        // The renderer reports the aspect ratio through the callback; writing it
                        // into state recomposes the overlay below at the new size.
                        VideoRenderer(
                            track = hostVideoTrack,
                            modifier = Modifier.fillMaxSize(),
                            onAspectRatio = { videoAspectRatio.value = it }
                        )
                        // Input overlay for remote control (tap/scroll), sized to the video's aspect ratio
                        // so coordinates map to the video.
                        if (remoteControlActive) {
                            // BoxWithConstraints exposes the area's maxWidth and maxHeight in dp
                            // so the overlay can be fitted inside it. Centring puts the fitted
                            // overlay in the middle, leaving equal bands on either side.
                            BoxWithConstraints(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                val aspectRatio = videoAspectRatio.value
                                val areaWidth = maxWidth
                                val areaHeight = maxHeight
                                // Recomputed only when the ratio or the area size changes. The
                                // ratio is treated as width divided by height: if the area is
                                // relatively wider, the height is kept and the width shrinks;
                                // otherwise the width is kept and the height shrinks. Example: a
                                // 1000×500 dp area gives areaRatio 2.0, so with ratio 1.6 the
                                // overlay is 500 dp high and 800 dp wide.
                                val innerModifier = remember(aspectRatio, areaWidth, areaHeight) {
                                    val ratio = aspectRatio
                                    val areaW = areaWidth
                                    val areaH = areaHeight
                                    if (ratio == null) {
                                        Modifier.fillMaxSize()
                                    } else {
                                        // Dividing Dp by Dp yields a plain Float, so it compares
                                        // directly with the reported ratio.
                                        val areaRatio = areaW / areaH
                                        if (areaRatio > ratio) {
                                            Modifier.height(areaH).width(areaH * ratio)
                                        } else {
                                            Modifier.width(areaW).height(areaW / ratio)
                                        }
                                    }
                                }
                                // The overlay has no background, so the video stays visible
                                // beneath it. Its two pointerInput blocks run as separate
                                // coroutines, one for taps and one for scrolls, each keyed on Unit
                                // so recomposition does not restart them.
                                Box(
                                    modifier = innerModifier
                                        .pointerInput(Unit) {
                                            // Reports the overlay's own size in pixels together
                                            // with the tap position inside it, so the receiver can
                                            // scale the point. A tap at (400, 125) on an 800×250
                                            // px overlay lies at half the width and half the
                                            // height.
                                            detectTapGestures { offset ->
                                                onRemoteInput(
                                                    RemoteInputEvent.Tap(
                                                        size.width,
                                                        size.height,
                                                        offset.x,
                                                        offset.y
                                                    )
                                                )
                                            }
                                        }
                                        .pointerInput(Unit) {
                                            // A raw event loop for mouse wheel and touchpad
                                            // scrolls, which the tap detector does not handle. It
                                            // runs until the overlay leaves composition and its
                                            // coroutine is cancelled.
                                            awaitPointerEventScope {
                                                while (true) {
                                                    // Main is the pass the built-in detectors use, in
                                                    // which descendants see an event before ancestors.
                                                    val e = awaitPointerEvent(PointerEventPass.Main)
                                                    // Every other event type, including presses and
                                                    // moves, is ignored here and left to the tap
                                                    // detector.
                                                    if (e.type == PointerEventType.Scroll) {
                                                        // An event with no changes has nothing to read, so
                                                        // continue skips it and waits for the next one
                                                        // instead of sending a zero scroll.
                                                        val delta = e.changes.firstOrNull()?.scrollDelta ?: continue
                                                        onRemoteInput(
                                                            RemoteInputEvent.Scroll(
                                                                deltaX = delta.x,
                                                                deltaY = delta.y
                                                            )
                                                        )
                                                        // Consuming the changes tells enclosing scroll
                                                        // handlers that this wheel movement has already been
                                                        // used.
                                                        e.changes.forEach { it.consume() }
                                                    }
                                                }
                                            }
                                        }
                                )
                            }
                        }
                    } else {
                        // Shown in the centre of the video area while no track has arrived.
                        Text(
                            text = stringResource(Res.string.waiting_for_host_screen),
                            color = TextPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }

                // Meet-style control bar.
                val platformModifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF1A1A1A))
                    .padding(16.dp, 8.dp)
                    .onSizeChanged { it }
                // The remote control button appears only once a video track exists. The Stop
                // button is always present, so onStopMirroring stays reachable even while the
                // waiting message is shown.
                Row(
                    modifier = platformModifier,
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (hostVideoTrack != null) {
                        // One button toggles: while control is active it stops it, otherwise it
                        // sends a request.
                        val btnAction = if (remoteControlActive) onStopRemoteControl else onRequestRemoteControl
                        // Disabled whenever a request is outstanding, whatever the active flag
                        // says, which keeps repeated clicks from sending the request again.
                        val btnEnabled = !remoteControlRequested
                        OutlinedButton(
                            onClick = btnAction,
                            modifier = Modifier.height(AppDimens.dp32),
                            enabled = btnEnabled,
                            shape = RoundedCornerShape(AppDimens.dp16),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = Color.Black.copy(alpha = 0.35f),
                                contentColor = if (remoteControlActive) PrimaryAccent else TextPrimary
                            ),
                            border = BorderStroke(
                                AppDimens.dp1,
                                if (remoteControlActive) PrimaryAccent
                                else TextPrimary.copy(alpha = 0.6f)
                            ),
                        ) {
                            Text(
                                text = when {
                                    // The pending label wins only while control is not yet active.
                                    // Once active, the label offers stopping even if the requested
                                    // flag is still set.
                                    remoteControlRequested && !remoteControlActive -> stringResource(Res.string.remote_control_requested)
                                    remoteControlActive -> stringResource(Res.string.stop_remote_control)
                                    else -> stringResource(Res.string.request_remote_control)
                                },
                                color = if (remoteControlActive) PrimaryAccent else TextPrimary,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                        // The spacer sits inside the condition, so no gap is left before the Stop
                        // button when the remote control button is absent.
                        Spacer(Modifier.width(AppDimens.dp8))
                    }
                    // Always enabled, and it always calls onStopMirroring regardless of video or
                    // remote control state.
                    OutlinedButton(
                        onClick = onStopMirroring,
                        modifier = Modifier.height(AppDimens.dp32),
                        enabled = true,
                        shape = RoundedCornerShape(AppDimens.dp16),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.35f),
                            contentColor = ErrorColor
                        ),
                        border = BorderStroke(AppDimens.dp1, ErrorColor),
                    ) {
                        Text(
                            text = stringResource(Res.string.stop),
                            color = PrimaryAccent,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }
        } else {
            // Tracks whether the controls popup is open. Tapping the floating button toggles it
            // and dragging the button closes it.
            val showControls = remember { mutableStateOf(false) }
            // Last measured size of the whole screen in pixels. It is used to clamp the button
            // while dragging and to place the popup.
            val parentSize = remember { mutableStateOf(IntSize.Zero) }
            // The button's top-left corner in pixels relative to the screen. It stays null until
            // the first measurement, so the button is never drawn at an unknown place.
            val fabOffset = remember { mutableStateOf<Offset?>(null) }

            val density = LocalDensity.current
            val videoAspectRatio = remember { mutableStateOf<Float?>(null) }
            // 44 dp converted to pixels; every button position calculation uses this value. It is
            // recomputed only if the density changes, and at density 3 it is 132 px.
            val fabSizePx = remember(density) { with(density) { 44.dp.toPx() } }

            Box(
                modifier = modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .onSizeChanged { size ->
                        parentSize.value = size
                        // Only the first measurement places the button. Later size changes update
                        // parentSize but keep the current offset, so a dragged position survives.
                        if (fabOffset.value == null) {
                            // The button starts vertically centred on the left edge: a height of
                            // 2000 px with fabSizePx 132 gives y = 1000 − 66 = 934. The clamp
                            // keeps y at 0 when the screen is shorter than the button.
                            fabOffset.value = Offset(
                                x = 0f,
                                y = (size.height / 2f - fabSizePx / 2f).coerceAtLeast(0f)
                            )
                        }
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                // Full-size video area.
                if (hostVideoTrack != null) {
                    // Same renderer and overlay as the Web/Desktop branch, but with no control bar
                    // taking space, the video area is the entire screen.
                    VideoRenderer(
                        track = hostVideoTrack,
                        modifier = Modifier.fillMaxSize(),
                        onAspectRatio = { videoAspectRatio.value = it }
                    )
                    // Input overlay for remote control (tap/scroll), sized to the video's aspect ratio
                    // so coordinates map to the video.
                    if (remoteControlActive) {
                        BoxWithConstraints(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            val aspectRatio = videoAspectRatio.value
                            val areaWidth = maxWidth
                            val areaHeight = maxHeight
                            // Same sizing rule as above. A 400×800 dp screen with ratio 0.5625
                            // gives areaRatio 0.5, which is not greater, so the overlay is 400 dp
                            // wide and about 711 dp high.
                            val innerModifier = remember(aspectRatio, areaWidth, areaHeight) {
                                val ratio = aspectRatio
                                val areaW = areaWidth
                                val areaH = areaHeight
                                if (ratio == null) {
                                    Modifier.fillMaxSize()
                                } else {
                                    val areaRatio = areaW / areaH
                                    if (areaRatio > ratio) {
                                        Modifier.height(areaH).width(areaH * ratio)
                                    } else {
                                        Modifier.width(areaW).height(areaW / ratio)
                                    }
                                }
                            }
                            Box(
                                modifier = innerModifier
                                    .pointerInput(Unit) {
                                        // Tap coordinates are relative to the fitted overlay, not
                                        // the screen, and taps on the bands outside it send
                                        // nothing.
                                        detectTapGestures { offset ->
                                            onRemoteInput(
                                                RemoteInputEvent.Tap(
                                                    size.width,
                                                    size.height,
                                                    offset.x,
                                                    offset.y
                                                )
                                            )
                                        }
                                    }
                                    .pointerInput(Unit) {
                                        // Scroll events are filtered, forwarded and consumed
                                        // exactly as in the Web/Desktop branch.
                                        awaitPointerEventScope {
                                            while (true) {
                                                val e = awaitPointerEvent(PointerEventPass.Main)
                                                if (e.type == PointerEventType.Scroll) {
                                                    val delta = e.changes.firstOrNull()?.scrollDelta ?: continue
                                                    onRemoteInput(
                                                        RemoteInputEvent.Scroll(
                                                            deltaX = delta.x,
                                                            deltaY = delta.y
                                                        )
                                                    )
                                                    e.changes.forEach { it.consume() }
                                                }
                                            }
                                        }
                                    }
                            )
                        }
                    }
                } else {
                    // Wrapped in a centring Box because the parent here aligns its children to
                    // TopStart so that the popup offsets work.
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(Res.string.waiting_for_host_screen),
                            color = TextPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }

                // Controls popup centered on the FAB, above it when the FAB is in the lower half, else below.
                if (showControls.value && fabOffset.value != null) {
                    // Remembered inside the condition, so it resets to zero each time the popup
                    // opens. The first frame positions the popup as if it had no size;
                    // onSizeChanged then stores the real size, and the recomposition moves it into
                    // place.
                    val controlsSize = remember { mutableStateOf(IntSize.Zero) }
                    val currentFab = fabOffset.value!!
                    val fabCenterX = currentFab.x + fabSizePx / 2f
                    val parent = parentSize.value
                    // Compares the button's top edge with the screen's midpoint. With a height of
                    // 2000 px, a button at y 1500 opens the popup above it, and one at y 934 opens
                    // it below.
                    val showAboveFab = currentFab.y > (parent.height.toFloat() / 2f)
                    val gap = with(density) { 8.dp.toPx() }
                    // Above the button, the popup's bottom ends one gap above the button, clamped
                    // to the top edge. Below it, the popup starts one gap under the button's
                    // bottom edge.
                    val controlsY = if (showAboveFab) {
                        (currentFab.y - controlsSize.value.height - gap).coerceAtLeast(0f)
                    } else {
                        currentFab.y + fabSizePx + gap
                    }
                    // Centres the popup on the button, then clamps it to 0 up to parent width
                    // minus popup width. Example: a 1080 px parent, a 600 px popup and a 132 px
                    // button at x 500 give centre 566, so x = 266, inside 0..480. A button at x 0
                    // gives −234, which is clamped to 0.
                    var controlsX = fabCenterX - (controlsSize.value.width / 2f)
                    // coerceAtLeast keeps the upper bound non-negative, because coerceIn throws
                    // when its maximum is below its minimum, as it would be if the popup were
                    // wider than the screen.
                    val maxX = (parent.width - controlsSize.value.width).coerceAtLeast(0)
                    controlsX = controlsX.coerceIn(0f, maxX.toFloat())

                    // With TopStart alignment, the popup offset is in pixels from the parent's
                    // top-left, the same frame fabOffset uses. focusable=false keeps it from
                    // taking focus, and it is hidden only when showControls turns false.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(controlsX.roundToInt(), controlsY.roundToInt()),
                        properties = PopupProperties(focusable = false)
                    ) {
                        // The measured size of this row is stored in controlsSize and feeds back
                        // into the position computed above.
                        Row(
                            modifier = Modifier
                                .background(Color(0xFF0B1220), RoundedCornerShape(AppDimens.dp8))
                                .padding(horizontal = AppDimens.dp8, vertical = AppDimens.dp6)
                                .onSizeChanged { controlsSize.value = it },
                            horizontalArrangement = Arrangement.spacedBy(AppDimens.dp8),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Same remote control toggle as the bottom bar. Spacing here comes
                            // from the row's spacedBy, so no Spacer is needed.
                            if (hostVideoTrack != null) {
                                val btnAction = if (remoteControlActive) onStopRemoteControl else onRequestRemoteControl
                                val btnEnabled = !remoteControlRequested
                                OutlinedButton(
                                    onClick = btnAction,
                                    modifier = Modifier.height(AppDimens.dp32),
                                    enabled = btnEnabled,
                                    shape = RoundedCornerShape(AppDimens.dp16),
                                    colors = ButtonDefaults.outlinedButtonColors(
                                        containerColor = Color.Black.copy(alpha = 0.35f),
                                        contentColor = if (remoteControlActive) PrimaryAccent else TextPrimary
                                    ),
                                    border = BorderStroke(
                                        AppDimens.dp1,
                                        if (remoteControlActive) PrimaryAccent
                                        else TextPrimary.copy(alpha = 0.6f)
                                    ),
                                ) {
                                    Text(
                                        text = when {
                                            remoteControlRequested && !remoteControlActive -> stringResource(Res.string.remote_control_requested)
                                            remoteControlActive -> stringResource(Res.string.stop_remote_control)
                                            else -> stringResource(Res.string.request_remote_control)
                                        },
                                        color = if (remoteControlActive) PrimaryAccent else TextPrimary,
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                }
                            }
                            // Always present and always enabled, as in the bottom bar.
                            OutlinedButton(
                                onClick = onStopMirroring,
                                modifier = Modifier.height(AppDimens.dp32),
                                enabled = true,
                                shape = RoundedCornerShape(AppDimens.dp16),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.Black.copy(alpha = 0.35f),
                                    contentColor = ErrorColor
                                ),
                                border = BorderStroke(AppDimens.dp1, ErrorColor),
                            ) {
                                Text(
                                    text = stringResource(Res.string.stop),
                                    color = PrimaryAccent,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                }

                // Floating button that stays within the available area and can be dragged.
                if (fabOffset.value != null) {
                    // A separate popup draws the button above the video and the overlay. Its
                    // offset is the stored top-left corner rounded to whole pixels.
                    Popup(
                        alignment = Alignment.TopStart,
                        offset = IntOffset(
                            (fabOffset.value?.x ?: 0f).roundToInt(),
                            (fabOffset.value?.y ?: 0f).roundToInt()
                        ),
                        properties = PopupProperties(focusable = false)
                    ) {
                        // Drag and click share the button: a movement past touch slop is taken by
                        // the drag detector, while a press released without moving reaches
                        // clickable.
                        Box(
                            modifier = Modifier
                                .size(AppDimens.dp44)
                                .background(Color(0xFF1976D2).copy(alpha = 0.9f), CircleShape)
                                .pointerInput(Unit) {
                                    // Each drag delta moves the button, and consuming the change
                                    // marks the movement as handled by the drag.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // The bounds keep the whole button on screen, and
                                        // coerceAtLeast(0f) stops coerceIn from throwing when the
                                        // screen is smaller than the button. Example: a width of
                                        // 1080 with fabSizePx 132 gives maxX 948, so dragging from
                                        // x 900 by +100 stops at 948.
                                        val maxX = (parentSize.value.width - fabSizePx).coerceAtLeast(0f)
                                        val maxY = (parentSize.value.height - fabSizePx).coerceAtLeast(0f)
                                        // The non-null assertions rely on this popup being
                                        // composed only after fabOffset was set, and on nothing
                                        // setting it back to null.
                                        fabOffset.value = Offset(
                                            x = (fabOffset.value!!.x + dragAmount.x).coerceIn(0f, maxX),
                                            y = (fabOffset.value!!.y + dragAmount.y).coerceIn(0f, maxY),
                                        )
                                        // Dragging closes the popup, because its position was
                                        // computed from the button's old location.
                                        showControls.value = false
                                    }
                                }
                                .clickable {
                                    // Tapping toggles the popup, and each opening starts with a
                                    // fresh zero controlsSize.
                                    showControls.value = !showControls.value
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "⚙",
                                color = Color.White,
                                style = MaterialTheme.typography.titleSmall
                            )
                        }
                    }
                }
            }
        }
    } else {
        // Shown when not reverse mirroring: a centred column of status, room name and actions,
        // with the disconnect button pinned to the bottom.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(AppBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = AppDimens.dp24, vertical = 0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                NetworkStatusLabel(
                    networkStatus = networkStatus,
                    textColor = TextPrimary,
                    modifier = Modifier.padding(top = AppDimens.dp16, bottom = AppDimens.dp48),
                    AppDimens.dp18,
                    AppDimens.dp12,
                )
                // A fixed square tile holds the device icon. The icon has no content description.
                Surface(
                    modifier = Modifier.size(AppDimens.dp120),
                    shape = RoundedCornerShape(AppDimens.dp24),
                    color = AppSurface,
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Image(
                            painter = painterResource(Res.drawable.devices_icon_vector),
                            contentDescription = null,
                            modifier = Modifier.size(AppDimens.dp64),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Spacer(Modifier.height(AppDimens.dp24))
                Text(
                    text = stringResource(Res.string.connected_to),
                    color = Color.Gray,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Spacer(Modifier.height(AppDimens.dp8))
                // roomName is displayed exactly as passed in.
                Text(
                    text = roomName,
                    color = TextPrimary,
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Spacer(Modifier.height(AppDimens.dp48))
                // Start/stop mirroring button (full width)
                Button(
                    onClick = if (isMirroring) onStopMirroring else onStartMirroring,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AppDimens.dp40),
                    enabled = true,
                    shape = RoundedCornerShape(if (isMirroring) AppDimens.dp22 else AppDimens.dp12),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isMirroring) ErrorColor else PrimaryAccent,
                    ),
                ) {
                    // The label follows the same isMirroring flag as the callback, shape and
                    // colour, so all of them switch together.
                    Text(
                        text = stringResource(
                            if (isMirroring) Res.string.stop_screen_mirroring
                            else Res.string.start_screen_mirroring,
                        ),
                        style = MaterialTheme.typography.titleMedium.copy(
                            letterSpacing = AppDimens.sp1_5,
                        ),
                    )
                }
                Spacer(Modifier.height(AppDimens.dp24))

                // This column wraps its widest item and is centred by the parent, while its items
                // line up on their start edge.
                Column(
                    verticalArrangement = Arrangement.spacedBy(AppDimens.dp12),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Only calls the callback; this screen switches to the video layout when the
                    // caller later passes isReverseMirroring = true.
                    ActionItem(
                        icon = Res.drawable.reverse_screen_icon,
                        title = stringResource(Res.string.reverse_screen),
                        description = stringResource(Res.string.reverse_screen_desc),
                        onClick = onStartReverseMirroring,
                    )
                    // fileTransferState is passed on unchanged, including null, which the
                    // parameter type allows.
                    SendFileActionItem(
                        fileTransferState = fileTransferState,
                        onSendFileClick = onSendFileClick
                    )
                }

                // The weighted spacer takes all remaining height, which pushes the disconnect
                // button to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                // Always enabled, and it only calls onDisconnect; anything that follows is left to
                // the caller.
                OutlinedButton(
                    onClick = onDisconnect,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(AppDimens.dp56),

                    enabled = true,
                    shape = RoundedCornerShape(AppDimens.dp12),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = ErrorColor,
                    ),
                ) {
                    Text(
                        text = stringResource(Res.string.disconnect),
                        style = MaterialTheme.typography.titleMedium.copy(
                            letterSpacing = AppDimens.sp1_5,
                        ),
                    )
                }
                // Keeps a margin between the disconnect button and the screen's bottom edge.
                Spacer(Modifier.height(AppDimens.dp24))
            }
        }
    }
}

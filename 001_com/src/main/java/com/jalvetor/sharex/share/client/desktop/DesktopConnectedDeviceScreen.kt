package com.jalvetor.sharex.share.client.desktop

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import com.jalvetor.sharex.share.client.ActionItem
import com.jalvetor.sharex.share.client.ConnectedDeviceRemoteControls
import com.jalvetor.sharex.share.client.RemoteInputLayer
import com.jalvetor.sharex.share.client.SendFileActionItem
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.share.shared.NetworkStatus
import com.jalvetor.sharex.share.shared.NetworkStatusLabel
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.VideoRenderer
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.errorColor
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import com.jalvetor.sharex.uiComponents.BlockedScreenCastingToast
import dev.onvoid.webrtc.media.video.VideoTrack
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.connected_to
import galvofen.composeapp.generated.resources.disconnect
import galvofen.composeapp.generated.resources.host_camera
import galvofen.composeapp.generated.resources.stop_screen_mirroring
import galvofen.composeapp.generated.resources.waiting_for_host_screen

/**
 * Desktop connected screen. While the host's screen is shown ([isReceiving]) it fills the window
 * with the host's video and the remote-control bar; otherwise it shows the room, the share-mode
 * cards, sending a file and disconnecting.
 *
 * Extending the screen has no job in the controller (it mirrors the whole screen only), so its card
 * is shown without an action.
 */
@Composable
fun DesktopConnectedDeviceScreen(
    deviceName: String,
    networkStatus: NetworkStatus,
    isSharing: Boolean,
    isReceiving: Boolean,
    hostVideoTrack: VideoTrack?,
    captureErrorMessage: String?,
    blockedToastMessage: String?,
    fileTransferState: FileTransferState,
    remoteControlActive: Boolean,
    remoteControlRequested: Boolean,
    byomCameraTrack: VideoTrack?,
    onSendFileClicked: () -> Unit,
    onStartMirroringClicked: () -> Unit,
    onStartReverseMirroringClicked: () -> Unit,
    onStopMirroringClicked: () -> Unit,
    onDisconnectClicked: () -> Unit,
    onToggleRemoteControl: () -> Unit,
    onRequestRemoteControl: () -> Unit,
    onReleaseRemoteControl: () -> Unit,
    onRemoteInput: (RemoteInputEvent) -> Unit = {},
) {
    // Receiving takes the whole window. The early return keeps the room layout from also being
    // composed under the host's picture.
    if (isReceiving) {
        HostScreenView(
            hostVideoTrack = hostVideoTrack,
            blockedToastMessage = blockedToastMessage,
            remoteControlActive = remoteControlActive,
            remoteControlRequested = remoteControlRequested,
            onStopMirroringClicked = onStopMirroringClicked,
            onRequestRemoteControl = onRequestRemoteControl,
            onReleaseRemoteControl = onReleaseRemoteControl,
            onRemoteInput = onRemoteInput,
        )
        return
    }

    // Status label on top, a scrolling middle, and the disconnect button at the bottom, all
    // centred and padded away from the window edges.
    Column(
        modifier = Modifier.fillMaxSize().background(appBackground).padding(horizontal = AppDimens.dp24),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NetworkStatusLabel(
            status = networkStatus,
            tint = textPrimary,
            modifier = Modifier.padding(top = AppDimens.dp16, bottom = AppDimens.dp24),
        )
        // weight(1f) gives the scrolling middle all the height left between the status label and
        // the disconnect button, so the button stays in view however long the content grows.
        // widthIn before fillMaxWidth caps the column at dp520 on wide windows.
        Column(
            modifier = Modifier.weight(1f).widthIn(max = AppDimens.dp520).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AppDimens.dp12),
        ) {
            Text(stringResource(Res.string.connected_to), color = textSecondary, style = MaterialTheme.typography.bodyLarge)
            Text(
                text = deviceName,
                color = textPrimary,
                style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.Bold),
            )
            Spacer(Modifier.height(AppDimens.dp12))

            // A running share disables the start cards; stopping goes through the button below.
            DesktopShareMode.entries.forEach { mode ->
                ActionItem(
                    icon = mode.icon,
                    title = stringResource(mode.title),
                    subtitle = stringResource(mode.subtitle),
                    onClick = when (mode) {
                        // A null onClick shows the card without an action, because extending has
                        // no job in the controller.
                        DesktopShareMode.ExtendScreen -> null
                        // takeIf yields null while a share runs, so this card can't start a second
                        // share on top of it.
                        DesktopShareMode.EntireScreen -> onStartMirroringClicked.takeIf { !isSharing }
                        DesktopShareMode.ReverseScreen -> onStartReverseMirroringClicked.takeIf { !isSharing }
                    },
                )
            }
            // While sharing, this button is the only way shown here to stop the share, since the
            // start cards have no action then.
            if (isSharing) {
                Button(
                    onClick = onStopMirroringClicked,
                    modifier = Modifier.fillMaxWidth().height(AppDimens.dp44),
                    shape = RoundedCornerShape(AppDimens.dp12),
                    colors = ButtonDefaults.buttonColors(containerColor = errorColor),
                ) { Text(stringResource(Res.string.stop_screen_mirroring)) }
            }
            // Shown only while a capture error is set.
            captureErrorMessage?.let { message ->
                Text(message, color = errorColor, style = MaterialTheme.typography.bodyMedium)
            }
            SendFileActionItem(fileTransferState = fileTransferState, onClick = onSendFileClicked)

            // The host's camera, when it sends one (BYOM).
            byomCameraTrack?.let { track ->
                Spacer(Modifier.height(AppDimens.dp12))
                Text(stringResource(Res.string.host_camera), color = textSecondary, style = MaterialTheme.typography.bodyMedium)
                // Fixed width with a 16:9 box. No aspect callback is passed because nothing here
                // reads the camera picture's shape.
                VideoRenderer(
                    track = track,
                    modifier = Modifier.width(AppDimens.dp360).aspectRatio(16f / 9f),
                    debugLabel = "byom-camera",
                    onFrameAspectRatioChanged = null,
                )
            }
        }
        // Kept outside the scrolling column, so disconnect stays reachable without scrolling.
        OutlinedButton(
            onClick = onDisconnectClicked,
            modifier = Modifier.padding(vertical = AppDimens.dp24).widthIn(max = AppDimens.dp520).fillMaxWidth().height(AppDimens.dp52),
            shape = RoundedCornerShape(AppDimens.dp12),
            border = BorderStroke(AppDimens.dp1, errorColor),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = errorColor),
        ) { Text(stringResource(Res.string.disconnect)) }
    }
}

/**
 * The host's screen filling the window, with remote input over the picture while control is
 * active, and the control bar (request/stop control, stop mirroring) under it.
 */
@Composable
private fun HostScreenView(
    hostVideoTrack: VideoTrack?,
    blockedToastMessage: String?,
    remoteControlActive: Boolean,
    remoteControlRequested: Boolean,
    onStopMirroringClicked: () -> Unit,
    onRequestRemoteControl: () -> Unit,
    onReleaseRemoteControl: () -> Unit,
    onRemoteInput: (RemoteInputEvent) -> Unit,
) {
    // Null until the renderer reports the picture's shape; the input layer covers the whole area
    // until then.
    val videoAspectRatio = remember { mutableStateOf<Float?>(null) }
    // Starts at zero. ConnectedDeviceRemoteControls receives the holder.
    val controlsSize = remember { mutableStateOf(IntSize.Zero) }
    // The black background fills the bars left around a picture whose shape doesn't match the
    // window.
    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // weight(1f) lets the picture take all the height above the control bar.
        BoxWithConstraints(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // With no track yet, only the waiting text is shown. No renderer and no input layer
            // exist until a track arrives.
            if (hostVideoTrack != null) {
                VideoRenderer(
                    track = hostVideoTrack,
                    modifier = Modifier.fillMaxSize(),
                    debugLabel = "host-screen",
                    onFrameAspectRatioChanged = { videoAspectRatio.value = it },
                )
                // Composed after the renderer, so it lies over the picture and gets the pointer
                // events. Without active control, nothing is sent to the host.
                if (remoteControlActive) {
                    RemoteInputLayer(onRemoteInput = onRemoteInput, videoAspectRatio = videoAspectRatio)
                }
            } else {
                Text(
                    text = stringResource(Res.string.waiting_for_host_screen),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Composed last in the box, so the toast sits above both the picture and the input
            // layer.
            blockedToastMessage?.let { message ->
                BlockedScreenCastingToast(message, Modifier.align(Alignment.BottomEnd).padding(AppDimens.dp24))
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(appBackground).padding(AppDimens.dp12),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The bar is shown even before a track arrives, so mirroring can be stopped while
            // waiting.
            ConnectedDeviceRemoteControls(
                controlsSize = controlsSize,
                hostVideoTrack = hostVideoTrack,
                remoteControlActive = remoteControlActive,
                onStopRemoteControl = onReleaseRemoteControl,
                onRequestRemoteControl = onRequestRemoteControl,
                remoteControlRequested = remoteControlRequested,
                onStopMirroring = onStopMirroringClicked,
            )
        }
    }
}

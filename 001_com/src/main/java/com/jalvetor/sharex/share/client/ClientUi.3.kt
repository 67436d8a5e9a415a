package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.appSurface
import org.jetbrains.compose.resources.DrawableResource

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
    // This runs on every recomposition, not only when the dialog first appears.
    println("🎯 BroadcastConfirmationScreen: COMPOSING - roomName=$roomName")

    // Back press and an outside tap both end in onClose. Turning off the platform default width
    // lets the content's modifier set the dialog width.
    Dialog(
        onDismissRequest = onClose,
        properties =
            DialogProperties(
                dismissOnBackPress = true,
                dismissOnClickOutside = true,
                usePlatformDefaultWidth = false,
            ),
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = appSurface)) {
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
    // Only the Transferring state blocks the action. Every other FileTransferState, whatever it
    // is, leaves the card tappable.
    val isTransferring = fileTransferState is FileTransferState.Transferring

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
        // The Card's ColumnScope is passed on so the content can use column-scoped modifiers.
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
    // A null onClick disables the card, making it display-only. The safe call keeps the lambda
    // valid in that case.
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

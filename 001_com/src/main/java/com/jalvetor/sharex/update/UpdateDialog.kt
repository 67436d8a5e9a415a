/*
 * Wraps the desktop app in an update flow and draws a modal update dialog from the controller's
 * current UI state. DesktopUpdateHost creates the controller, starts the launch check and
 * publishes a pending-update flag with a show callback to descendants through a composition local.
 * UpdateDialog maps the state to a title, a title colour, an optional close action and a body,
 * then hands them to DialogShell. Each body sends button presses back to controller methods, so
 * the dialog changes update state only through those callbacks. Body and ActionRow keep text and
 * buttons styled the same across every state.
 */
package com.jalvetor.sharex.update

import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvetor.sharex.share.shared.AppUpdateState
import com.jalvetor.sharex.share.shared.LocalAppUpdateState
import com.jalvetor.sharex.ui.theme.*
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.*
import java.awt.Desktop
import java.net.URI

/**
 * Wraps the desktop app content: runs the update check on launch, exposes whether an update
 * is pending through [AppUpdateState], and renders the update dialog over the content.
 */
@Composable
fun DesktopUpdateHost(
    onQuitForInstall: () -> Unit,
    content: @Composable () -> Unit,
) {
    val controller = rememberUpdateController(onQuitForInstall)
    // Keyed on the constant Unit, so the check starts once each time the host enters composition
    // and is not restarted on recomposition.
    LaunchedEffect(Unit) { controller.checkOnLaunch() }

    // Recreated whenever the pending update changes.
    val pendingUpdate = controller.pending
    // The flag is only a null test, so descendants see true while any update is pending. The
    // callback is a method reference bound to the same remembered controller, so only the flag
    // differs between instances.
    val updateState = remember(pendingUpdate) { AppUpdateState(pendingUpdate != null, controller::onShowPendingUpdate) }

    CompositionLocalProvider(LocalAppUpdateState provides updateState) {
        content()
        // Composed after content so the dialog draws above it. It is wrapped in AppTheme here
        // whatever theme content sets up for itself.
        AppTheme { UpdateDialog(controller) }
    }
}

@Composable
private fun UpdateDialog(controller: UpdateController) {
    val state = controller.state
    // Hidden returns before any Dialog is built, so no dialog window exists in that state.
    if (state is UpdateUiState.Hidden) return

    // Closing is only offered when it doesn't strand a forced update.
    val onClose: (() -> Unit)? = when (state) {
        is UpdateUiState.Available -> controller::onLater.takeUnless { state.forced }
        is UpdateUiState.Failed -> controller::onDismissFailure.takeUnless { state.forced }
        else -> null
    }

    // Downloading and Installing fall to the else branch and share the in-progress title. Only
    // Available splits into required and available titles.
    val title = when (state) {
        is UpdateUiState.Available ->
            stringResource(if (state.forced) Res.string.update_required_title else Res.string.update_available_title)
        is UpdateUiState.Failed -> stringResource(Res.string.update_failed_title)
        else -> stringResource(Res.string.update_in_progress)
    }
    val titleColor = if (state is UpdateUiState.Failed) errorColor else Color.White

    DialogShell(title = title, titleColor = titleColor, onClose = onClose) {
        when (state) {
            is UpdateUiState.Available -> AvailableContent(controller, state)
            is UpdateUiState.Downloading -> DownloadingContent(state)
            is UpdateUiState.Installing -> Body(stringResource(Res.string.update_installing))
            is UpdateUiState.Failed -> FailedContent(controller, state)
            // Unreachable after the early return above, but it keeps the when exhaustive over
            // UpdateUiState.
            UpdateUiState.Hidden -> Unit
        }
    }
}

@Composable
private fun DialogShell(
    title: String,
    titleColor: Color,
    onClose: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Back/Escape dismisses only when the dialog is closable; clicks outside never dismiss.
    Dialog(
        onDismissRequest = { onClose?.invoke() },
        properties = DialogProperties(
            dismissOnBackPress = onClose != null,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Because usePlatformDefaultWidth is false, the dialog window is not held to the platform
        // width, so this Box can spread the scrim over the whole window and centre the card.
        Box(
            Modifier
                .fillMaxSize()
                .background(dialogScrim)
                // Swallows clicks on the scrim.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
            contentAlignment = Alignment.Center,
        ) {
            // The width is set before the padding, so the visible card is 400 minus 2 × 10, or 380
            // dp wide.
            Card(
                modifier = Modifier
                    .width(AppDimens.dp400)
                    .padding(AppDimens.dp10),
                shape = RoundedCornerShape(AppDimens.dp12),
                colors = CardDefaults.cardColors(containerColor = dialogSurface),
                border = BorderStroke(AppDimens.dp1, dialogBorder),
            ) {
                Column(Modifier.padding(AppDimens.dp16)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = title,
                            color = titleColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The close icon shows under the same condition that enables Back/Escape.
                        // Forced Available or Failed states, and Downloading and Installing, get
                        // neither.
                        if (onClose != null) {
                            androidx.compose.material3.Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier
                                    .size(AppDimens.dp20)
                                    .clickable(onClick = onClose),
                            )
                        }
                    }
                    Spacer(Modifier.height(AppDimens.dp16))
                    content()
                }
            }
        }
    }
}

// ── Bodies ──

@Composable
private fun AvailableContent(controller: UpdateController, state: UpdateUiState.Available) {
    // The manifest version goes through AppVersion for display. If parseOrNull gives null, an
    // empty string is passed into the message rather than the raw text.
    val latest = AppVersion.parseOrNull(state.manifest.version)?.toString().orEmpty()
    val message = stringResource(
        if (state.forced) Res.string.update_required_message else Res.string.update_available_message,
        latest,
        controller.currentVersion,
    )
    Body(message)

    // Notes that are empty or only whitespace add neither the spacer nor a text block.
    state.manifest.notes.trim().takeIf { it.isNotEmpty() }?.let {
        Spacer(Modifier.height(AppDimens.dp8))
        Body(it)
    }
    Spacer(Modifier.height(AppDimens.dp16))

    // When the update is forced there is no secondary button, so the single primary button takes
    // the full row width through its weight.
    ActionRow(
        secondary = if (state.forced) null else {
            stringResource(Res.string.update_later) to controller::onLater
        },
        primary = stringResource(Res.string.update_now) to controller::onUpdateNow,
    )
}

@Composable
private fun DownloadingContent(state: UpdateUiState.Downloading) {
    // Progress is read as a fraction and truncated to a whole percent, so 0.456 shows as 45 and
    // 0.999 as 99.
    Body(stringResource(Res.string.update_downloading, (state.progress * 100).toInt()))
    Spacer(Modifier.height(AppDimens.dp12))

    // The lambda reads progress when the bar is drawn. A zero gap and an empty stop indicator
    // leave a plain filled track.
    LinearProgressIndicator(
        progress = { state.progress },
        modifier = Modifier
            .fillMaxWidth()
            .height(AppDimens.dp6),
        color = dialogAccent,
        trackColor = dialogBorder,
        strokeCap = StrokeCap.Round,
        gapSize = AppDimens.dp0,
        drawStopIndicator = {},
    )
}

@Composable
private fun FailedContent(controller: UpdateController, state: UpdateUiState.Failed) {
    Body(stringResource(Res.string.update_failed_message))
    Spacer(Modifier.height(AppDimens.dp16))

    ActionRow(
        secondary = stringResource(Res.string.update_download_manually) to {
            // runCatching drops any exception from Desktop or URI, for example on a platform
            // without browse support or with a malformed manifest URL. The dialog then stays open
            // with Retry still available.
            runCatching { Desktop.getDesktop().browse(URI(state.manifest.url)) }
        },
        primary = stringResource(Res.string.update_retry) to controller::onUpdateNow,
    )
}

// ── Shared pieces ──

@Composable
private fun Body(text: String) {
    // Fills the width so long messages wrap inside the card instead of sizing it.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = textSecondary,
        fontSize = 14.sp,
    )
}

/**
 * The secondary button sits on the left and the primary on the right. Both carry weight 1f, so two
 * buttons split the row equally.
 */
@Composable
private fun ActionRow(secondary: Pair<String, () -> Unit>?, primary: Pair<String, () -> Unit>) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(AppDimens.dp12),
        verticalAlignment = Alignment.Top,
    ) {
        if (secondary != null) {
            OutlinedButton(
                onClick = secondary.second,
                modifier = Modifier
                    .weight(1f)
                    .height(AppDimens.dp36),
                shape = RoundedCornerShape(AppDimens.dp8),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
                border = BorderStroke(AppDimens.dp1, dialogBorder),
                contentPadding = PaddingValues(horizontal = AppDimens.dp12),
            ) {
                Text(
                    text = secondary.first,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Button(
            onClick = primary.second,
            modifier = Modifier
                .weight(1f)
                .height(AppDimens.dp36),
            shape = RoundedCornerShape(AppDimens.dp8),
            colors = ButtonDefaults.buttonColors(
                containerColor = dialogAccent,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = AppDimens.dp12),
        ) {
            Text(
                text = primary.first,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

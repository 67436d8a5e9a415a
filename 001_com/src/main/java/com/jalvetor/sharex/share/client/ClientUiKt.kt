/*
 * Shows a full-screen confirmation for starting or stopping a broadcast in a named room, drawn by
 * one private composable as a dimmed overlay holding a warning line and a card. The isBroadcasting
 * flag picks the title, the description, the button label and the button color, while roomName
 * only fills the hint text. User input leaves through two callbacks: onClose from the small close
 * icon and onPrimaryAction from the full-width button. The button calls the same callback in both
 * states, so the caller must check its own broadcast state to know whether a press means start or
 * stop. The only state kept here is a remembered scroll position.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.primaryLight
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.broadcast_warning
import galvofen.composeapp.generated.resources.go_back_to_room
import galvofen.composeapp.generated.resources.start_broadcast
import galvofen.composeapp.generated.resources.stop_broadcast
import galvofen.composeapp.generated.resources.want_to_broadcast_desc
import galvofen.composeapp.generated.resources.want_to_start_broadcast
import galvofen.composeapp.generated.resources.want_to_stop_broadcast

/**
 * Stateless. Each call redraws from its arguments, so flipping isBroadcasting swaps every
 * state-dependent text and the button color on the next recomposition. The caller's modifier is
 * the base for the card and for most elements inside it, so anything passed in is applied to each
 * of those elements too.
 */
@Composable
private fun BroadcastConfirmationScreen(
    roomName: String,
    isBroadcasting: Boolean,
    modifier: Modifier,
    onPrimaryAction: () -> Unit,
    onClose: () -> Unit,
) {
    // Dimmed full-screen overlay that centers the confirmation content
    Box(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .background(appBackground.copy(alpha = 0.72f))
            .padding(horizontal = AppDimens.dp24),
        contentAlignment = Alignment.Center,
    ) {
        // The warning sits above the card rather than inside it, so it stays visible on the dim
        // backdrop and is not part of the scrolling content.
        Column {
            // Lines are held at a fixed 16sp height so that wrapped lines of the warning keep even
            // spacing at the small body size.
            Text(
                text = stringResource(Res.string.broadcast_warning),
                color = textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall.copy(lineHeight = 16.sp),
            )
            Spacer(modifier = Modifier.height(AppDimens.dp30))
            // The card fills the width up to 420dp. On wide screens it stops there and is centered
            // by the outer Box, and on narrow screens the 24dp side padding keeps it off the
            // edges.
            Card(
                modifier = modifier
                    .fillMaxWidth()
                    .widthIn(max = AppDimens.dp420),
                colors = CardDefaults.cardColors(containerColor = appBackground),
                shape = RoundedCornerShape(AppDimens.dp20),
                border = BorderStroke(AppDimens.dp1, appSurface),
            ) {
                // Scrolling keeps the button reachable when the screen is too short for the image,
                // texts and hint together, for example in landscape.
                Column(
                    modifier = modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(PaddingValues(AppDimens.dp24)),
                ) {
                    // The weighted Spacer takes all free width, which pushes the close icon to the
                    // top-right corner.
                    Row(
                        modifier = modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Weight is only available here because this Spacer is inside a Row's
                        // scope.
                        Spacer(modifier = modifier.weight(1f))
                        Box(
                            modifier = modifier.padding(
                                top = AppDimens.dp12,
                                end = AppDimens.dp12,
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // This small icon is the only dismiss control shown. The overlay
                            // itself has no click handler, so tapping the dimmed area does
                            // nothing.
                            Icon(
                                modifier = modifier
                                    .size(AppDimens.dp12)
                                    .clickable(onClick = onClose),
                                imageVector = AppIcons.Close,
                                tint = textSecondary,
                                contentDescription = null,
                            )
                        }
                    }
                    Column(
                        modifier = modifier
                            .fillMaxWidth()
                            .padding(horizontal = AppDimens.dp20),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The illustration is drawn at a fixed 200 by 160dp no matter how wide the
                        // card is.
                        Image(
                            modifier = modifier.size(width = AppDimens.dp200, height = AppDimens.dp160),
                            imageVector = AppIcons.ConfirmBroadcast,
                            contentDescription = null,
                        )
                        Spacer(modifier = modifier.height(AppDimens.dp20))
                        // While broadcasting, the title reuses the stop_broadcast string, which is
                        // also the button label in that state. Otherwise the title asks whether to
                        // start.
                        Text(
                            text = if (isBroadcasting) {
                                stringResource(Res.string.stop_broadcast)
                            } else {
                                stringResource(Res.string.want_to_start_broadcast)
                            },
                            color = textPrimary,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(modifier = modifier.height(AppDimens.dp6))
                        // The description follows the same flag: the stop question while
                        // broadcasting, the start description otherwise. It is centered because it
                        // can wrap over several lines.
                        Text(
                            text = if (isBroadcasting) {
                                stringResource(Res.string.want_to_stop_broadcast)
                            } else {
                                stringResource(Res.string.want_to_broadcast_desc)
                            },
                            color = textSecondary,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(modifier = modifier.height(AppDimens.dp20))
                        // The background is clipped to a 16dp rounded shape before the padding is
                        // added, so the surface color fills the rounded box and the padding only
                        // insets the icon and text.
                        Box(
                            modifier = modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(AppDimens.dp16))
                                .background(appSurface)
                                .padding(PaddingValues(AppDimens.dp18)),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    modifier = modifier.size(AppDimens.dp24),
                                    imageVector = AppIcons.InfoFilled,
                                    tint = primaryLight,
                                    contentDescription = null,
                                )
                                Spacer(modifier = modifier.width(AppDimens.dp12))
                                // roomName is passed as the format argument of go_back_to_room, so
                                // the room's name shows inside the localized sentence.
                                Text(
                                    text = stringResource(Res.string.go_back_to_room, roomName),
                                    color = textSecondary,
                                    fontSize = 14.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }
                        Spacer(modifier = modifier.height(AppDimens.dp24))
                        // The color and label come from the same flag as the texts above, so the
                        // button always matches the action the title describes, and the white text
                        // is used in both states.
                        MintButton(
                            modifier = modifier.fillMaxWidth(),
                            onClick = onPrimaryAction,
                            shape = AppShapes.pill,
                            containerColor = if (isBroadcasting) error else primaryLight,
                            contentColor = Color.White,
                            text = if (isBroadcasting) {
                                stringResource(Res.string.stop_broadcast)
                            } else {
                                stringResource(Res.string.start_broadcast)
                            },
                        )
                    }
                }
            }
        }
    }
}

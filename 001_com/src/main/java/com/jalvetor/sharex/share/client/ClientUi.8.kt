package com.jalvetor.sharex.share.client

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.check_icon
import galvofen.composeapp.generated.resources.close
import galvofen.composeapp.generated.resources.record_icon
import galvofen.composeapp.generated.resources.screen_broadcasting
import galvofen.composeapp.generated.resources.start_broadcast
import galvofen.composeapp.generated.resources.stop_broadcast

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
	Box(
		modifier = Modifier
			.fillMaxWidth()
			.padding(
				horizontal = AppDimens.dp20,
				vertical = AppDimens.dp24,
			),
	) {
		// The close button and the column share this Box, so the button overlays the column's
		// top-right corner instead of taking its own row.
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
			// Unspecified tint keeps the drawable's own colours instead of recolouring it with the
			// content colour. The null description marks it as decorative for screen readers.
			Icon(painter = painterResource(Res.drawable.record_icon), contentDescription = null, tint = Color.Unspecified)
			Spacer(Modifier.height(AppDimens.dp4))
			Text(
				text = stringResource(Res.string.screen_broadcasting),
				color = textPrimary, style = MaterialTheme.typography.bodySmall,
			)
			Spacer(Modifier.height(AppDimens.dp24))
			// SpaceBetween keeps the room name at the start and the check icon at the far end,
			// whatever the name's length.
			Row(
				modifier = Modifier
					.fillMaxWidth()
					.border(width = AppDimens.dp1, color = appBorder)
					.padding(AppDimens.dp10),
				horizontalArrangement = Arrangement.SpaceBetween,
				verticalAlignment = Alignment.CenterVertically,
			) {
				Text(
					text = roomName, modifier = modifier,
					color = textPrimary, style = MaterialTheme.typography.titleMedium,
				)
				Icon(painter = painterResource(Res.drawable.check_icon), contentDescription = null, modifier = Modifier.size(AppDimens.dp24), tint = Color.Unspecified)
			}

			Spacer(Modifier.height(AppDimens.dp24))

			// The same onPrimaryAction handles both start and stop, so the caller must read its
			// own broadcast state to decide which to do. Both buttons keep the same width, height
			// and shape, so switching states does not shift the layout.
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

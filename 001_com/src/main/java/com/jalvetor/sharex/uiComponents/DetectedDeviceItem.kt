package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.ic_cast
import galvofen.composeapp.generated.resources.link_icon
import galvofen.composeapp.generated.resources.searching_for_devices

/**
 * One row of the discovered-device list: a cast icon, [deviceLabel] over [deviceAddress], and a link
 * icon. Without [onClick] the row is the "still searching" placeholder and takes no clicks.
 */
@Composable
fun DetectedDeviceItem(
    deviceAddress: String? = null,
    deviceLabel: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Card's onClick can't be null, so it wraps the optional callback and enabled turns clicks off
    // instead. disabledContainerColor matches the enabled colour, so the placeholder row isn't
    // greyed out.
    Card(
        onClick = { onClick?.invoke() },
        enabled = onClick != null,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(AppDimens.dp12),
        colors = CardDefaults.cardColors(containerColor = appSurface, disabledContainerColor = appSurface),
        border = BorderStroke(AppDimens.dp1, appBorder),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(AppDimens.dp12),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(AppDimens.dp40)
                    .background(appBorder, RoundedCornerShape(AppDimens.dp8)),
                contentAlignment = Alignment.Center,
            ) {
                // The spinner sits in the same 40dp box as the cast icon, so the row keeps its
                // height when the first device appears.
                if (onClick == null) {
                    CircularProgressIndicator(modifier = Modifier.size(AppDimens.dp20), color = primaryAccent, strokeWidth = AppDimens.dp2)
                } else {
                    Icon(
                        painter = painterResource(Res.drawable.ic_cast),
                        contentDescription = null,
                        modifier = Modifier.size(AppDimens.dp24),
                        tint = Color.Unspecified,
                    )
                }
            }
            Spacer(Modifier.width(AppDimens.dp12))
            // Searching placeholder: text only, with no title column and no link icon.
            if (onClick == null) {
                Text(
                    text = stringResource(Res.string.searching_for_devices),
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Leaves the Row lambda, so nothing below is composed for the placeholder.
                return@Row
            }
            // weight(1f) takes all remaining width, which pushes the link icon to the end edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // The label wins. With no label the address becomes the title, and with neither it
                // is an empty string.
                Text(
                    text = deviceLabel ?: deviceAddress.orEmpty(),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The address line only when it adds something to the title.
                if (deviceAddress != null && deviceAddress != deviceLabel) {
                    Text(text = deviceAddress, color = textSecondary, style = MaterialTheme.typography.bodySmall)
                }
            }
            Icon(
                painter = painterResource(Res.drawable.link_icon),
                contentDescription = null,
                modifier = Modifier.size(AppDimens.dp24),
                tint = Color.Unspecified,
            )
        }
    }
}

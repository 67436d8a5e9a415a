package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.painterResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.ic_cast
import galvofen.composeapp.generated.resources.link_icon

// Card content of a single discovered-device row: a cast icon, the device name and a link icon.
@Composable
private fun ColumnScope.DeviceListItemContent(host: DiscoveredHost) {
    Row(
        modifier = Modifier.padding(AppDimens.dp8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is centred on a fixed 40dp rounded tile, so row height stays steady.
        Box(
            modifier = Modifier
                .size(AppDimens.dp40)
                .background(color = appSurface, shape = RoundedCornerShape(AppDimens.dp8)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(resource = Res.drawable.ic_cast),
                contentDescription = null, // The name is provided below
                modifier = Modifier.size(AppDimens.dp24),
                tint = appBorder,
            )
        }
        Spacer(modifier = Modifier.width(AppDimens.dp8))
        // Measured after the cast box and spacer, fillMaxWidth gets only the remaining width, so
        // the link icon sits at the trailing edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the name take whatever width is left after the fixed-size spacer
            // and icon, so a long name wraps instead of pushing the link icon out of the row.
            Text(
                text = host.name,
                modifier = Modifier.weight(1f),
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(modifier = Modifier.width(AppDimens.dp8))
            // Tinting with Color.Unspecified draws the drawable in its own colours instead of the
            // current content colour.
            Icon(
                painter = painterResource(resource = Res.drawable.link_icon),
                contentDescription = null,
                modifier = Modifier.size(AppDimens.dp32),
                tint = Color.Unspecified,
            )
        }
    }
}

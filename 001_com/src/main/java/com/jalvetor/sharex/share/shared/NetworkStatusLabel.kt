/*
 * Turns a NetworkStatus into an icon-and-text row for display. networkStatusText picks the label
 * string, and networkStatusIcon picks the drawable from the kind alone. NetworkStatusLabel calls
 * both with the same status, so the icon and the text always describe one kind. Both mappings are
 * exhaustive whens over NetworkKind, so adding a kind forces a new branch in each. The text helper
 * is composable because it reads string resources, while the icon helper is a plain function that
 * returns a resource handle.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.jalvetor.sharex.ui.theme.AppDimens
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.cellular_icon
import galvofen.composeapp.generated.resources.lan_icon
import galvofen.composeapp.generated.resources.lan_network
import galvofen.composeapp.generated.resources.mobile_data_network
import galvofen.composeapp.generated.resources.no_network_icon
import galvofen.composeapp.generated.resources.no_network_title
import galvofen.composeapp.generated.resources.wifi_fallback_name
import galvofen.composeapp.generated.resources.wifi_icon

// ─── Shared helpers ───────────────────────────────────────────────────────────
//
// Single source of truth for network label text and icon resource.

@Composable
fun networkStatusText(status: NetworkStatus): String = when (status.kind) {
    // A null, empty or whitespace-only Wi-Fi name falls back to the generic Wi-Fi string. For
    // example, a name of "  " shows the fallback, while "Home" is shown unchanged.
    NetworkKind.WIFI     -> status.name?.takeIf { it.isNotBlank() } ?: stringResource(Res.string.wifi_fallback_name)
    NetworkKind.ETHERNET -> stringResource(Res.string.lan_network)
    NetworkKind.CELLULAR -> stringResource(Res.string.mobile_data_network)
    NetworkKind.NONE     -> stringResource(Res.string.no_network_title)
}

fun networkStatusIcon(kind: NetworkKind): DrawableResource = when (kind) {
    NetworkKind.WIFI     -> Res.drawable.wifi_icon
    NetworkKind.ETHERNET -> Res.drawable.lan_icon
    NetworkKind.CELLULAR -> Res.drawable.cellular_icon
    NetworkKind.NONE     -> Res.drawable.no_network_icon
}

// ─── NetworkStatusLabel ───────────────────────────────────────────────────────
//
// Reusable network display label (icon + text).
//
// For use inside cards with a colored header:
//   NetworkStatusLabel(status, tint = Color.White, textColor = colorResource(Res.color.text_color))
//
// For use on a plain dark background:
//   NetworkStatusLabel(status, tint = color, textColor = color)

@Composable
fun NetworkStatusLabel(
    status: NetworkStatus,
    tint: Color,
    modifier: Modifier = Modifier,
    iconSize: Dp = AppDimens.dp18,
    spacing: Dp = AppDimens.dp12,
    textColor: Color = tint,
    textStyle: TextStyle = MaterialTheme.typography.bodyMedium
) {
    // spacedBy puts the spacing only between the icon and the text, not at the row's edges, and
    // both are centred vertically.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description, so screen readers learn the connection only from
        // the text that follows.
        Icon(
            painter = painterResource(networkStatusIcon(status.kind)),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint
        )
        // textColor defaults to tint, so one colour styles both the icon and the text unless the
        // caller passes a separate text colour.
        Text(text = networkStatusText(status), color = textColor, style = textStyle)
    }
}

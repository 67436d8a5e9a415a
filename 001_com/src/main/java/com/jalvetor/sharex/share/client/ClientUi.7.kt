package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.end_screen_casting
import galvofen.composeapp.generated.resources.ic_cast
import galvofen.composeapp.generated.resources.start_mirroring

// Label of the mirroring button: "end casting" while mirroring, cast icon and "start mirroring" otherwise
@Composable
private fun RowScope.MirroringButtonContent(isMirroring: Boolean) {
    if (isMirroring) {
        Text(
            text = stringResource(Res.string.end_screen_casting),
            color = textPrimary,
            style = MaterialTheme.typography.labelLarge
        )
    } else {
        // This inner Row keeps the 24dp icon and the label vertically centred on each other,
        // whatever alignment the enclosing row applies.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // contentDescription is null because the start-mirroring text beside it already labels
            // the button for accessibility, so the icon is decorative.
            Icon(
                painter = painterResource(Res.drawable.ic_cast),
                contentDescription = null,
                modifier = Modifier.size(AppDimens.dp24)
            )
            Spacer(modifier = Modifier.width(AppDimens.dp12))
            // Unlike the end-casting label, no color is set, so this text and the icon take the
            // surrounding content color.
            Text(
                text = stringResource(Res.string.start_mirroring),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

// Card content of the action item: an icon beside a column with the title and subtitle.
@Composable
@Suppress("FunctionName")
internal fun ColumnScope.ActionItemContent(
    icon: DrawableResource,
    title: String,
    subtitle: String
    ) {
    // Padding comes before fillMaxWidth, so the row spans the parent's full width while its
    // content sits 16 dp inside each edge.
    Row(
        modifier = Modifier.padding(AppDimens.dp16)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it with the content
        // color; the null description marks the icon as decorative, since the title beside it
        // carries the meaning.
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp36),
            tint = Color.Unspecified
        )
        Spacer(modifier = Modifier.width(AppDimens.dp12))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            // The subtitle is gray and smaller so it reads as secondary to the title.
            Text(
                subtitle,
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

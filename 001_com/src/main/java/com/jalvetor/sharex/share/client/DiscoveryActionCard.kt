/*
 * Draws a square-ish, clickable choice card with an icon tile above a short centred label, styled
 * by whether it is selected. The caller owns the selection state and passes it in as isSelected;
 * tapping only calls onClick, so the card changes look only when the caller recomposes it with a
 * new isSelected.
 */
package com.jalvetor.sharex.share.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

@Composable
fun DiscoveryActionCard(
    icon: DrawableResource? = null,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    iconContent: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Unselected cards still get a 1dp border, but fully transparent, so only the selected card
    // shows the accent outline.
    val borderColor = if (isSelected) primaryAccent else appBackground.copy(alpha = 0f)
    val backgroundColor = if (isSelected) appSurface else appSurface

    // Height follows width at 1.3:1, so a card 130dp wide is 100dp tall. Border and background
    // come before clickable, so the whole rounded card, including its 8dp inner padding, takes
    // taps.
    Column(
        modifier = modifier
            .aspectRatio(1.3f)
            .border(AppDimens.dp1, borderColor, RoundedCornerShape(AppDimens.dp12))
            .background(backgroundColor, RoundedCornerShape(AppDimens.dp12))
            .clickable(onClick = onClick)
            .padding(AppDimens.dp8),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Icon Container
        Box(
            modifier = Modifier
                .size(AppDimens.dp40)
                .background(if (isSelected) appBorder else appSurface, RoundedCornerShape(AppDimens.dp8)),
            contentAlignment = Alignment.Center
        ) {
            // A custom iconContent wins over icon. If both are null, the empty 40dp tile still
            // draws, so the label stays in the same place.
            if (iconContent != null) {
                iconContent()
            } else if (icon != null) {
                Icon(
                    painter = painterResource(icon),
                    contentDescription = null,
                    modifier = Modifier.size(AppDimens.dp24),
                    tint = if (isSelected) primaryAccent else textPrimary
                )
            }
        }

        Spacer(modifier = Modifier.height(AppDimens.dp8))

        // Labels are capped at two 12sp lines, so the text block is at most 24sp tall.
        Text(
            text = label,
            color = textPrimary,
            textAlign = TextAlign.Center,
            lineHeight = 12.sp,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
        )
    }
}

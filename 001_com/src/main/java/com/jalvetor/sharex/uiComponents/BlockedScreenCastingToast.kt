package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appBorder
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.textPrimary

/**
 * A small toast card with one message. It has no timer of its own: callers place it and remove it.
 */
@Composable
fun BlockedScreenCastingToast(message: String, modifier: Modifier = Modifier) {
    Text(
        text = message,
        modifier = modifier
            .widthIn(max = AppDimens.dp360)
            .background(appSurface, RoundedCornerShape(AppDimens.dp12))
            .border(AppDimens.dp1, appBorder, RoundedCornerShape(AppDimens.dp12))
            .padding(horizontal = AppDimens.dp16, vertical = AppDimens.dp12),
        color = textPrimary,
        style = MaterialTheme.typography.bodyMedium,
    )
}

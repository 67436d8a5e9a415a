package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.change_language
import galvofen.composeapp.generated.resources.device_name
import galvofen.composeapp.generated.resources.ic_chevron_right
import galvofen.composeapp.generated.resources.ic_language
import galvofen.composeapp.generated.resources.update_available_title

// Composable singletons used by SettingsMenu
internal object ComposableSingletonsSettingsMenu {
    // Change language row leading icon
    internal val languageIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_language),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp20),
            tint = textPrimary
        )
    }

    // Change language row trailing chevron
    internal val languageChevronIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp16),
            tint = textSecondary
        )
    }

    // Change language row label text
    internal val changeLanguageText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.change_language),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // Update banner trailing chevron
    internal val updateChevronIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp16),
            tint = textSecondary
        )
    }

    // Device name row leading icon
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Edit,
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp20),
            tint = textPrimary
        )
    }

    // Device name row trailing chevron
    internal val deviceNameChevronIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_chevron_right),
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp16),
            tint = textSecondary
        )
    }

    // Device name row label text
    internal val deviceNameText: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.device_name),
            color = textPrimary,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    // Update banner leading icon
    internal val systemUpdateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.SystemUpdateAlt,
            contentDescription = null,
            modifier = Modifier.size(AppDimens.dp20),
            tint = primaryAccent
        )
    }

    // Update banner title text
    internal val updateAvailableTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(Res.string.update_available_title),
            color = primaryAccent,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

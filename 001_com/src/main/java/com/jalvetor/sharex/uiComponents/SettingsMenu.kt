/*
 * Draws a gear button that opens a dropdown of settings entries and opens the language or
 * device-name dialogs that those entries lead to. Three remembered flags drive everything: one
 * expands the menu, and the other two show the dialogs. Picking an entry clears the menu flag and
 * either sets a dialog flag or calls the update callback. Update availability and the current
 * language come from composition locals, so a provider higher in the tree supplies the callbacks
 * that act on the user's choices.
 */
package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import com.jalvetor.sharex.share.shared.APP_VERSION
import com.jalvetor.sharex.share.shared.AppLanguage
import com.jalvetor.sharex.share.shared.ClientDeviceName
import com.jalvetor.sharex.share.shared.LocalAppLanguageState
import com.jalvetor.sharex.share.shared.LocalAppUpdateState
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.appSurface
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.renameDialogDivider
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.app_version_label
import galvofen.composeapp.generated.resources.change_device_name
import galvofen.composeapp.generated.resources.set_language
import galvofen.composeapp.generated.resources.settings
import galvofen.composeapp.generated.resources.update_available
import galvofen.composeapp.generated.resources.update_badge

/**
 * showDeviceName hides the rename entry, and with it the only way to set the device-name dialog
 * flag, so the dialog can never open when it is false.
 */
@Composable
fun SettingsMenu(modifier: Modifier = Modifier, showDeviceName: Boolean = true) {
    // These flags live only while this composable stays in composition; leaving and re-entering
    // resets all three to false, closing any open menu or dialog.
    var showMenu             by remember { mutableStateOf(false) }
    var showLanguageDialog   by remember { mutableStateOf(false) }
    var showDeviceNameDialog by remember { mutableStateOf(false) }
    // Both locals are read on each recomposition, so a change in the provided state updates the
    // dot, the update entry and the dialog's current language without any extra wiring here.
    val languageState        = LocalAppLanguageState.current
    val updateState          = LocalAppUpdateState.current

    Box(modifier = modifier) {
        // This only expands the menu; the menu collapses through onDismissRequest or through an
        // entry's onClick clearing the same flag.
        IconButton(onClick = { showMenu = true }) {
            // The inner Box gives the icon and the dot a shared frame, so the dot can be aligned
            // to the icon's top-right corner instead of the button's.
            Box {
                Icon(
                    imageVector        = Icons.Outlined.Settings,
                    contentDescription = stringResource(Res.string.settings),
                    modifier           = Modifier.size(AppDimens.dp24),
                    tint               = textPrimary,
                )
                // Small dot on the settings icon as an update nudge
                if (updateState.isAvailable) {
                    // Box draws later children on top, so declaring the dot after the Icon keeps
                    // it painted over the gear, 8dp wide and filled with the accent colour.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(AppDimens.dp8)
                            .background(primaryAccent, CircleShape),
                    )
                }
            }
        }

        // The menu anchors to the outer Box that holds the button and drops 4dp below it; its
        // minimum width of 200dp keeps it from shrinking when the optional entries are hidden.
        DropdownMenu(
            expanded          = showMenu,
            onDismissRequest  = { showMenu = false },
            modifier          = Modifier.widthIn(min = AppDimens.dp200),
            offset            = DpOffset(AppDimens.dp0, AppDimens.dp4),
            shape             = RoundedCornerShape(AppDimens.dp12),
            containerColor    = appSurface,
            border            = BorderStroke(AppDimens.dp1, renameDialogDivider),
        ) {
            // ── "Update available" item — only shown when update found ──────
            if (updateState.isAvailable) {
                // The same isAvailable check drives the dot, so the dot and this entry always
                // appear and disappear together.
                DropdownMenuItem(
                    text = {
                        Text(
                            text       = stringResource(Res.string.update_available),
                            style      = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color      = textPrimary,
                        )
                    },
                    onClick = {
                        showMenu = false
                        updateState.onShowUpdate()
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Outlined.SystemUpdate,
                            contentDescription = null,
                            modifier           = Modifier.size(AppDimens.dp18),
                            tint               = primaryAccent,
                        )
                    },
                    trailingIcon = {
                        Box(
                            modifier         = Modifier
                                .background(
                                    primaryAccent,
                                    RoundedCornerShape(AppDimens.dp12),
                                )
                                .padding(horizontal = AppDimens.dp8, vertical = AppDimens.dp4),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The badge uses onPrimaryContainer from the theme's colour scheme
                            // while its background is the app's own accent, so the contrast
                            // depends on how the theme defines both.
                            Text(
                                text       = stringResource(Res.string.update_badge),
                                style      = MaterialTheme.typography.bodySmall,
                                fontWeight = FontWeight.Medium,
                                color      = MaterialTheme.colorScheme.onPrimaryContainer,
                            )
                        }
                    },
                )

                // This divider belongs to the update block, so it shows only when the update entry
                // does and never leaves a stray line at the top.
                HorizontalDivider(
                    modifier  = Modifier.padding(horizontal = AppDimens.dp12, vertical = AppDimens.dp4),
                    color     = renameDialogDivider,
                )
            }

            // ── Set Language ─────────────────────────────────────────────────
            DropdownMenuItem(
                text = {
                    Text(
                        text       = stringResource(Res.string.set_language),
                        style      = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.Medium,
                        color      = textPrimary,
                    )
                },
                onClick = { showMenu = false; showLanguageDialog = true },
                leadingIcon  = { Icon(Icons.Outlined.Language, null, modifier = Modifier.size(AppDimens.dp18), tint = textSecondary) },
                trailingIcon = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, modifier = Modifier.size(AppDimens.dp18), tint = textSecondary) },
            )

            // ── Change Device Name ───────────────────────────────────────────
            if (showDeviceName) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text       = stringResource(Res.string.change_device_name),
                            style      = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.Medium,
                            color      = textPrimary,
                        )
                    },
                    onClick = { showMenu = false; showDeviceNameDialog = true },
                    leadingIcon  = { Icon(Icons.Outlined.Person, null, modifier = Modifier.size(AppDimens.dp18), tint = textSecondary) },
                    trailingIcon = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, modifier = Modifier.size(AppDimens.dp18), tint = textSecondary) },
                )
            }

            // ── Version footer ───────────────────────────────────────────────
            HorizontalDivider(
                modifier  = Modifier.padding(horizontal = AppDimens.dp12, vertical = AppDimens.dp4),
                color     = renameDialogDivider,
            )
            // The version string is passed as a format argument, so the label resource must
            // contain a matching placeholder for APP_VERSION to appear.
            Text(
                text     = stringResource(Res.string.app_version_label, APP_VERSION),
                modifier = Modifier.padding(horizontal = AppDimens.dp16, vertical = AppDimens.dp8),
                style    = MaterialTheme.typography.bodySmall,
                color    = textSecondary,
            )
        }
    }

    // The dialogs are composed outside the Box and the DropdownMenu, so they stay visible after
    // the menu flag turns false.
    if (showLanguageDialog) {
        // onLanguageSelected only forwards the chosen language's code to the provided state and
        // leaves the flag alone; the dialog closes only when it calls onDismiss.
        LanguageSelectionDialog(
            currentLanguage    = AppLanguage.fromCode(languageState.currentCode),
            onDismiss          = { showLanguageDialog = false },
            onLanguageSelected = { languageState.onLanguageSelected(it.code) },
        )
    }

    if (showDeviceNameDialog) {
        // currentName is resolved again on each recomposition while the dialog is open, and saving
        // leaves the flag alone, so only onDismiss closes this dialog.
        DeviceNameDialog(
            currentName    = ClientDeviceName.resolve(),
            onDismiss      = { showDeviceNameDialog = false },
            onDeviceNameSet = { ClientDeviceName.save(it) },
        )
    }
}

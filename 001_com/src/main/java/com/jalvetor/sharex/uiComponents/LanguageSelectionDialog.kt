package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.share.shared.AppLanguage
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.dialogAccent
import com.jalvetor.sharex.ui.theme.dialogSurface
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.cancel
import galvofen.composeapp.generated.resources.change_language

/**
 * Lists every [AppLanguage] by its own name with [currentLanguage] marked. Choosing one reports it
 * and closes the dialog.
 */
@Composable
fun LanguageSelectionDialog(
    currentLanguage: AppLanguage,
    onDismiss: () -> Unit,
    onLanguageSelected: (AppLanguage) -> Unit,
) {
    // confirmButton is empty because tapping a row is the confirmation. Cancel only closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = dialogSurface,
        shape = RoundedCornerShape(AppDimens.dp16),
        title = { Text(stringResource(Res.string.change_language), color = textPrimary) },
        text = {
            Column(Modifier.selectableGroup()) {
                // Rows follow the enum's declaration order. A new AppLanguage entry shows up here
                // with no other change.
                AppLanguage.entries.forEach { language ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Fires even when the tapped language is already the current one.
                                onLanguageSelected(language)
                                // Closes only after the choice has been reported.
                                onDismiss()
                            }
                            .padding(vertical = AppDimens.dp8),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // With a null onClick the button is only an indicator and has no click
                        // handling of its own, so taps anywhere on the row reach its clickable.
                        RadioButton(
                            selected = language == currentLanguage,
                            onClick = null,
                            colors = RadioButtonDefaults.colors(selectedColor = dialogAccent, unselectedColor = textSecondary),
                        )
                        Spacer(Modifier.width(AppDimens.dp12))
                        // displayName is shown without a string resource, so each name reads the
                        // same whatever the UI language.
                        Text(language.displayName, color = textPrimary, style = MaterialTheme.typography.bodyLarge)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel), color = dialogAccent) }
        },
    )
}

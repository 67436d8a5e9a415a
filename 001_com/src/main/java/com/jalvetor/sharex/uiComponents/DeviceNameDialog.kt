package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jalvetor.sharex.share.shared.ClientDeviceName
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.dialogAccent
import com.jalvetor.sharex.ui.theme.dialogSurface
import com.jalvetor.sharex.ui.theme.textPrimary
import com.jalvetor.sharex.ui.theme.textSecondary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.cancel
import galvofen.composeapp.generated.resources.change_device_name
import galvofen.composeapp.generated.resources.device_name
import galvofen.composeapp.generated.resources.save

/**
 * Edits the name this device shows to hosts, starting from [currentName] and capped at
 * [ClientDeviceName.MAX_LENGTH] characters. Save reports the text (when not blank) and closes.
 */
@Composable
fun DeviceNameDialog(
    currentName: String,
    onDismiss: () -> Unit,
    onDeviceNameSet: (String) -> Unit,
) {
    // remember has no key, so the field takes currentName only when the dialog first enters
    // composition; a later change to currentName while it is open is not picked up.
    var name by remember { mutableStateOf(currentName) }
    // Text longer than MAX_LENGTH, typed or pasted, is cut to that length rather than rejected.
    // Save only checks for blank and reports the text untrimmed, so " TV " arrives with its
    // spaces. It calls onDeviceNameSet before onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = dialogSurface,
        shape = RoundedCornerShape(AppDimens.dp16),
        title = { Text(stringResource(Res.string.change_device_name), color = textPrimary) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(ClientDeviceName.MAX_LENGTH) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(stringResource(Res.string.device_name)) },
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onDeviceNameSet(name)
                    onDismiss()
                },
                enabled = name.isNotBlank(),
            ) { Text(stringResource(Res.string.save), color = dialogAccent) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(Res.string.cancel), color = textSecondary) }
        },
    )
}

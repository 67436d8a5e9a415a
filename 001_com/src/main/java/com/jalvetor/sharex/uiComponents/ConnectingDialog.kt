package com.jalvetor.sharex.uiComponents

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.dialogBorder
import com.jalvetor.sharex.ui.theme.dialogSurface
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.cancel
import galvofen.composeapp.generated.resources.connecting

/**
 * Modal spinner shown while a connection attempt runs. Only the Cancel button closes it: it calls
 * [onCancel], and the dialog goes away when the caller stops passing [isVisible].
 */
@Composable
fun ConnectingDialog(isVisible: Boolean, onCancel: () -> Unit) {
    if (!isVisible) return
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Card(
            shape = RoundedCornerShape(AppDimens.dp16),
            colors = CardDefaults.cardColors(containerColor = dialogSurface),
            border = BorderStroke(AppDimens.dp1, dialogBorder),
        ) {
            Column(
                modifier = Modifier.width(AppDimens.dp280).padding(AppDimens.dp24),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(AppDimens.dp40), color = primaryAccent)
                Spacer(Modifier.height(AppDimens.dp16))
                Text(
                    text = stringResource(Res.string.connecting),
                    color = textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(AppDimens.dp24))
                OutlinedButton(onClick = onCancel, shape = RoundedCornerShape(AppDimens.dp12)) {
                    Text(stringResource(Res.string.cancel), color = textPrimary)
                }
            }
        }
    }
}

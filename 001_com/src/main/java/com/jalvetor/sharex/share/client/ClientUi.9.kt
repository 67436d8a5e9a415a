package com.jalvetor.sharex.share.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvetor.sharex.share.shared.FileTransferState
import com.jalvetor.sharex.ui.theme.AppDimens
import com.jalvetor.sharex.ui.theme.primaryAccent
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.file_transfer_icon
import galvofen.composeapp.generated.resources.send_file
import galvofen.composeapp.generated.resources.send_file_desc

// Content of the send-file action card: a progress indicator while a transfer
// runs and an icon otherwise, followed by the send-file title and description.
@Composable
fun ColumnScope.SendFileActionItemContent(
    isTransferring: Boolean,
    fileTransferState: FileTransferState?
) {
    Row(
        modifier = Modifier
            .padding(AppDimens.dp16)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed box keeps the row's height and the title's start position the same whether it
        // holds the smaller spinner or the full-size icon.
        Box(
            modifier = Modifier.size(AppDimens.dp36),
            contentAlignment = Alignment.Center
        ) {
            if (isTransferring) {
                // Precondition: when isTransferring is true, fileTransferState must be a
                // FileTransferState.Transferring. A null or any other state makes this cast throw
                // during composition instead of falling back to the icon.
                val progress =
                    (fileTransferState as FileTransferState.Transferring).progress
                // Determinate progress only while strictly between 0 and 1
                if (progress > 0f && progress < 1f) {
                    CircularProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.size(AppDimens.dp30),
                        color = primaryAccent,
                        strokeWidth = 3.dp
                    )
                } else {
                    // Indeterminate spinner at 0 or at completion
                    CircularProgressIndicator(
                        modifier = Modifier.size(AppDimens.dp30),
                        color = primaryAccent,
                        strokeWidth = 3.dp
                    )
                }
            } else {
                // Tint is left unspecified so the drawable keeps its own colors instead of taking
                // the content color.
                val painter = painterResource(Res.drawable.file_transfer_icon)
                // The icon has no content description because it is decorative, and the title and
                // description beside it carry the meaning.
                Icon(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.size(AppDimens.dp36),
                    tint = Color.Unspecified
                )
            }
        }

        Spacer(modifier = Modifier.width(AppDimens.dp12))

        // The title and description stack as a start-aligned pair, with the description in smaller
        // gray text.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(Res.string.send_file),
                color = textPrimary,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = stringResource(Res.string.send_file_desc),
                color = Color.Gray,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

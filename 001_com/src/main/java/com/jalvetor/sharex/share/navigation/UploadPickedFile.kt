/*
 * Uploads a picked file either through the controller's relay or straight to the connected host,
 * and updates the transfer state and toast message the UI reads. isRemoteConnection chooses the
 * path. On both paths, progress callbacks overwrite the Transferring state. The Result is turned
 * into Success or Error, and after two seconds the state returns to Idle.
 */
package com.jalvetor.sharex.share.navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalvetor.sharex.filetransfer.FileTransferClient
import com.jalvetor.sharex.filetransfer.PickedFileInfo
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.FileTransferState
import kotlinx.coroutines.delay

internal suspend fun uploadPickedFile(
    controller: ClientController,
    pickedFile: PickedFileInfo,
    fileTransferClient: FileTransferClient,
    fileTransferCompletedMessage: String,
    unknownErrorMessage: String,
    fileTransferFailedMessage: String,
    state: State<ClientUiState>,
    fileTransferState: MutableState<FileTransferState>,
    fileTransferToastMessage: MutableState<String?>,
) {
    val result = if (state.value.isRemoteConnection) {
        // The relay path shows a small nonzero progress before sending starts, while the direct
        // path sets no state until its first progress callback.
        fileTransferState.value = FileTransferState.Transferring(0.1f)
        controller.sendFileViaRelay(
            fileName = pickedFile.name,
            fileSize = pickedFile.size,
            fileData = pickedFile.bytes,
            onProgress = { progress ->
                fileTransferState.value = FileTransferState.Transferring(progress)
            },
        )
    } else {
        val hostAddress = state.value.connectedHostAddress
        val hostPort = state.value.connectedHostPort
        if (hostAddress != null && hostPort != null) {
            fileTransferClient.uploadFile(
                host = hostAddress,
                port = hostPort,
                pickedFile = pickedFile,
                onProgress = { progress ->
                    fileTransferState.value = FileTransferState.Transferring(progress)
                },
            )
        } else {
            // A missing address or port gives a failed Result rather than a thrown exception, so
            // it reaches the Error branch like any failed upload.
            Result.failure(Exception("Not connected to host"))
        }
    }

    if (result.isSuccess) {
        fileTransferState.value = FileTransferState.Success
        fileTransferToastMessage.value = fileTransferCompletedMessage
    } else {
        // The Error state keeps the exception's own text, but the toast always shows the general
        // failure message.
        val message = result.exceptionOrNull()?.message ?: unknownErrorMessage
        fileTransferState.value = FileTransferState.Error(message)
        fileTransferToastMessage.value = fileTransferFailedMessage
    }

    // Keep the outcome visible briefly before returning to idle.
    delay(2000)
    fileTransferState.value = FileTransferState.Idle
}

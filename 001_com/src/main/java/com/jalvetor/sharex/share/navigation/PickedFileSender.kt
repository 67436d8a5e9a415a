/*
 * Sends one picked file to the connected host and mirrors its progress and outcome in shared
 * Compose state. The route depends on the current UI state: a remote connection goes through the
 * controller's relay, and otherwise the file is uploaded directly to the stored host address and
 * port. Both routes report progress into fileTransferState as Transferring. The returned Result
 * decides whether Success or Error is published along with the matching toast text, and the state
 * then returns to Idle two seconds later.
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

internal class PickedFileSender(
    private val controller: ClientController,
    private val pickedFile: PickedFileInfo,
    private val fileTransferClient: FileTransferClient,
    private val fileTransferCompletedMessage: String,
    private val unknownErrorMessage: String,
    private val fileTransferFailedMessage: String,
    private val state: State<ClientUiState>,
    private val fileTransferState: MutableState<FileTransferState>,
    private val fileTransferToastMessage: MutableState<String>
) {
    suspend operator fun invoke() {
        val result = if (state.value.isRemoteConnection) {
            // Set before the relay call so the state shows Transferring before the first progress
            // callback arrives; the direct path gets no such initial value.
            fileTransferState.value = FileTransferState.Transferring(0.1f)
            controller.sendFileViaRelay(
                fileName = pickedFile.name,
                fileSize = pickedFile.size,
                fileData = pickedFile.bytes,
                onProgress = { progress -> fileTransferState.value = FileTransferState.Transferring(progress) }
            )
        } else {
            val currentState = state.value
            val hostAddress = currentState.connectedHostAddress
            val hostPort = currentState.connectedHostPort

            if (hostAddress != null && hostPort != null) {
                fileTransferClient.uploadFile(
                    host = hostAddress,
                    port = hostPort,
                    pickedFile = pickedFile,
                    onProgress = { progress -> fileTransferState.value = FileTransferState.Transferring(progress) }
                )
            } else {
                // A missing address or port is turned into a failed Result rather than thrown, so
                // it reaches the same Error branch below.
                Result.failure(Exception("Not connected to host"))
            }
        }

        if (result.isSuccess) {
            fileTransferState.value = FileTransferState.Success
            fileTransferToastMessage.value = fileTransferCompletedMessage
        } else {
            // An exception without a message falls back to the injected unknown-error text.
            val errorMsg = result.exceptionOrNull()?.message ?: unknownErrorMessage
            fileTransferState.value = FileTransferState.Error(errorMsg)
            fileTransferToastMessage.value = fileTransferFailedMessage
        }
        // The calling coroutine stays suspended for two seconds so Success or Error remains
        // visible; the toast text is never cleared here.
        delay(2000)
        fileTransferState.value = FileTransferState.Idle
    }
}

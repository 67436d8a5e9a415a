/*
 * Waits four seconds, then clears the toast message and sets the transfer state back to Idle; it
 * must run inside a coroutine.
 */
package com.jalvetor.sharex.share.navigation

import androidx.compose.runtime.MutableState
import com.jalvetor.sharex.share.shared.FileTransferState
import kotlinx.coroutines.delay

private suspend fun clearFileTransferToastLater(
    fileTransferToastMessage: MutableState<String?>,
    fileTransferState: MutableState<FileTransferState>,
) {
    delay(4000)
    fileTransferToastMessage.value = null
    fileTransferState.value = FileTransferState.Idle
}

package com.jalvetor.sharex.share.navigation

import androidx.compose.runtime.MutableState
import com.jalvetor.sharex.share.shared.FileTransferState
import kotlinx.coroutines.delay

// Clears the toast message and resets the file transfer state after a short delay.
internal suspend fun resetFileTransferAfterDelay(fileTransferToastMessage: MutableState<String?>, fileTransferState: MutableState<FileTransferState>) {
    // The toast stays visible for four seconds, then the message clears before the state returns
    // to Idle.
    delay(4000L)
    fileTransferToastMessage.value = null
    fileTransferState.value = FileTransferState.Idle
}

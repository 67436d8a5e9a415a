package com.jalvetor.sharex.share.shared

/**
 * The state SendFileActionItem shows. Error carries the message to display.
 */
sealed class FileTransferState {
    data object Idle : FileTransferState()
    /** progress runs from 0 to 1. */
    data class Transferring(val progress: Float) : FileTransferState()
    data object Success : FileTransferState()
    data class Error(val message: String) : FileTransferState()
}

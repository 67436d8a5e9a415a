package com.jalvetor.sharex.filetransfer

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a launcher that opens the system file dialog (AWT). A chosen file is read whole and
 * handed to [onFilePicked]; a file that can't be read goes to [onError]. Cancelling does nothing.
 */
@Composable
fun rememberFilePickerLauncher(
    onFilePicked: (PickedFileInfo) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val currentOnFilePicked by rememberUpdatedState(onFilePicked)
    val currentOnError by rememberUpdatedState(onError)
    val scope = rememberCoroutineScope()
    return remember {
        {
            // Modal: blocks this (UI) call until the user picks or cancels.
            val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD)
            dialog.isVisible = true
            val fileName = dialog.file
            val directory = dialog.directory
            dialog.dispose()
            if (fileName != null && directory != null) {
                val file = File(directory, fileName)
                println("FILE_PICKER: picked ${file.absolutePath}")
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { file.readBytes() } }
                        .onSuccess { bytes -> currentOnFilePicked(PickedFileInfo(file.name, bytes.size.toLong(), bytes)) }
                        .onFailure { error -> currentOnError(error.message ?: "Could not read ${file.name}") }
                }
            }
        }
    }
}

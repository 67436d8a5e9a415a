package com.jalvetor.sharex

import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.application
import com.jalvetor.sharex.share.shared.MemoryWatchdog
import com.jalvetor.sharex.share.shared.ensureMacByomCameraUpToDateOnLaunch
import com.jalvetor.sharex.share.shared.ensureMacByomDriverUpToDateOnLaunch

fun main() {
    // Start the heap watchdog before anything else.
    MemoryWatchdog.start()
    // Both launch checks finish before the window is created.
    ensureMacByomDriverUpToDateOnLaunch()
    ensureMacByomCameraUpToDateOnLaunch()

    application {
        val windowState = androidx.compose.ui.window.rememberWindowState(
            placement = androidx.compose.ui.window.WindowPlacement.Maximized
        )

        androidx.compose.ui.window.Window(
            onCloseRequest = ::exitApplication,
            title = "ShareX",
            state = windowState,
            onPreviewKeyEvent = { event: androidx.compose.ui.input.key.KeyEvent ->
                if (ClientHost.hasActiveSession &&
                    event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown &&
                    (event.isCtrlPressed || event.isMetaPressed) &&
                    event.key == androidx.compose.ui.input.key.Key.I) {
                    TabManager.toggleDevToolsShortcut()
                    true
                } else {
                    false
                }
            }
        ) {
            App()
        }
    }
}

package com.jalvetor.sharex

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.jalvetor.sharex.share.shared.MemoryWatchdog
import com.jalvetor.sharex.share.shared.ensureMacByomCameraUpToDateOnLaunch
import com.jalvetor.sharex.share.shared.ensureMacByomDriverUpToDateOnLaunch
import com.jalvetor.sharex.update.DesktopUpdateHost

fun main() {
    // Start the heap watchdog before anything else.
    MemoryWatchdog.start()
    // Both launch checks finish before the window is created.
    ensureMacByomDriverUpToDateOnLaunch()
    ensureMacByomCameraUpToDateOnLaunch()

    application {
        val windowState = rememberWindowState(
            placement = WindowPlacement.Maximized
        )

        Window(
            onCloseRequest = ::exitApplication,
            title = "ShareX",
            state = windowState,
        ) {
            DesktopUpdateHost(onQuitForInstall = ::exitApplication) {
                App()
            }
        }
    }
}

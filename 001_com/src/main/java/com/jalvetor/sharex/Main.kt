package com.jalvetor.sharex

import androidx.compose.ui.window.application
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
        val windowState = androidx.compose.ui.window.rememberWindowState(
            placement = androidx.compose.ui.window.WindowPlacement.Maximized
        )

        androidx.compose.ui.window.Window(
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

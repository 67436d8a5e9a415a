package com.jalvetor.sharex.share.client

import androidx.compose.runtime.Composable
import com.jalvetor.sharex.share.client.desktop.DesktopClientHomeScreen
import com.jalvetor.sharex.share.shared.ClientController

@Composable
fun ClientHomeScreen(controller: ClientController) {
    // This JVM program's platformName always starts with "Desktop", so the desktop layout is the
    // only one; the mobile navigation is not part of this build.
    DesktopClientHomeScreen(controller)
}

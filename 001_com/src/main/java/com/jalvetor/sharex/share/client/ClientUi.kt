package com.jalvetor.sharex.share.client

import androidx.compose.runtime.Composable
import com.jalvetor.sharex.share.client.desktop.DesktopClientHomeScreen
import com.jalvetor.sharex.share.navigation.MobileClientNavigation
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.platformName

@Composable
fun ClientHomeScreen(controller: ClientController) {
    // Case-sensitive prefix match, so any Desktop or Web variant gets the desktop layout.
    if (platformName.startsWith("Desktop") || platformName.startsWith("Web")) {
        DesktopClientHomeScreen(controller)
    } else {
        // Every other platform name falls through to mobile navigation.
        MobileClientNavigation(controller)
    }
}

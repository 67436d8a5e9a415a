package com.jalvetor.sharex.share.client.desktop

import androidx.compose.runtime.Composable
import com.jalvetor.sharex.share.navigation.DesktopClientNavigation
import com.jalvetor.sharex.share.shared.ClientController

/** The desktop client: discovery and the connected screen, switched by the navigation. */
@Composable
fun DesktopClientHomeScreen(controller: ClientController) {
    // All switching between discovery and the connected screen lives in DesktopClientNavigation.
    // This only hands it the controller.
    DesktopClientNavigation(controller)
}

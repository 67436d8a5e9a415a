/*
 * Exposes the controller's stop-remote-control call as a no-argument function value.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController

internal class StopRemoteControl(
    private val controller: ClientController
) : () -> Unit {
    override fun invoke() {
        controller.stopRemoteControl()
    }
}

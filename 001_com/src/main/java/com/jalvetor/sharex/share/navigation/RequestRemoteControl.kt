/*
 * Exposes the controller's remote-control request as a no-argument function value for use as a
 * callback.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController

internal class RequestRemoteControl(
    private val controller: ClientController
) : () -> Unit {
    override fun invoke() {
        controller.requestRemoteControl()
    }
}

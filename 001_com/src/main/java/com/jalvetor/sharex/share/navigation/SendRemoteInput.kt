/*
 * Forwards each RemoteInputEvent unchanged to the controller, exposed as a plain function value
 * that callers can pass around.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.RemoteInputEvent

internal class SendRemoteInput(
    private val controller: ClientController
) : (RemoteInputEvent) -> Unit {
    override fun invoke(event: RemoteInputEvent) {
        controller.sendRemoteInput(event)
    }
}

/*
 * Forwards a single RemoteInputEvent to the ClientController unchanged, as an extension call.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.RemoteInputEvent

internal fun ClientController.sendRemoteInputFunction(remoteInputEvent: RemoteInputEvent){
    sendRemoteInput(remoteInputEvent)
}

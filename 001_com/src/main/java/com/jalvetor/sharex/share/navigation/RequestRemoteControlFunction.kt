/*
 * Lets callers ask a ClientController to request remote control.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController

internal fun ClientController.requestRemoteControlFunction(){
    requestRemoteControl()
}

/*
 * Lets callers tell a ClientController to stop remote control.
 */
package com.jalvetor.sharex.share.navigation

import com.jalvetor.sharex.share.shared.ClientController

internal fun ClientController.stopRemoteControlFunction(){
    stopRemoteControl()
}

/*
 * Builds the app's controllers once and ties their lifetime to the composition. The role is read
 * from appRole once and remembered, so later changes to appRole rebuild nothing. For the client
 * role, one WebRTC engine is created and handed both to the client controller and to
 * AppControllers, so the instance the controller uses is the one later released.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

@Composable
internal fun rememberAppControllers(): AppControllers {
    // The client controller runs in this scope, which Compose cancels when the composable leaves
    // the composition.
    val scope = rememberCoroutineScope()
    val role = remember { appRole }
    val discovery = remember { DiscoveryService() }
    val controllers = remember {
        when (role) {
            AppRole.Client -> {
                val engine = createWebRtcEngine()
                AppControllers(
                    role = role,
                    clientController = createClientController(
                        scope = scope,
                        discoveryService = discovery,
                        webRtcEngine = engine,
                        iceServers = IceServerConfigDefaults.configured,
                    ),
                    webRtcEngine = engine,
                )
            }
        }
    }

    // Starts the client controller on entry; on dispose, stops it before releasing the engine it
    // was given.
    DisposableEffect(role) {
        controllers.clientController?.start()

        onDispose {
            controllers.clientController?.stop()
            controllers.webRtcEngine?.release()
        }
    }

    return controllers
}

/*
 * Bundles the app role with client and WebRTC controllers, either possibly null.
 */
package com.jalvetor.sharex.share.shared

data class AppControllers(
    val role: AppRole,
    val clientController: ClientController?,
    val webRtcEngine: WebRtcEngine?
)

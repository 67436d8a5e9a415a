/*
 * Declares what a client can do: discover and connect to hosts, mirror screens both ways, relay
 * files and exchange remote control. Other calls return Unit, so the state flow is the interface's
 * only observable output; only the relay upload suspends and returns a Result.
 */
package com.jalvetor.sharex.share.shared

import kotlinx.coroutines.flow.StateFlow

interface ClientController {
    val state: StateFlow<ClientUiState>

    fun start()

    fun stop()

    fun refreshDiscovery()

    fun connectToHost(url: String)

    fun connectToDiscoveredHost(host: DiscoveredHost)

    fun disconnect()

    fun updateManualUrl(url: String)

    fun startMirroring()

    fun startReverseMirroring()

    fun stopMirroring()

    fun onScreenCapturePermissionGranted(permission: ScreenCapturePermissionData)

    fun onScreenCapturePermissionDenied(message: String)

    fun confirmBroadcast()

    fun cancelBroadcast()

    suspend fun sendFileViaRelay(
        fileName: String,
        fileSize: Long,
        fileData: ByteArray,
        onProgress: (Float) -> Unit = {},
    ): Result<Unit>

    fun requestRemoteControl()

    fun stopRemoteControl()

    fun sendRemoteInput(event: RemoteInputEvent)

    /**
     * These three default to no-ops, so implementations need not override them.
     */
    fun allowHostScreenControl() {}

    fun denyHostScreenControl() {}

    fun stopHostScreenControl() {}
}

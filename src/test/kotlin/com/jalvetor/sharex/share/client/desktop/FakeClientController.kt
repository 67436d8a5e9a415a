package com.jalvetor.sharex.share.client.desktop

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveredHost
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import kotlinx.coroutines.flow.MutableStateFlow

/** Records the calls the screens make; the state is set by the test. */
class FakeClientController(initial: ClientUiState = ClientUiState()) : ClientController {
    /**
     * Exposed as a MutableStateFlow so tests push states directly while screens only read it.
     */
    override val state = MutableStateFlow(initial)
    /**
     * Entries are the method name, followed by ":" and the argument for connect calls. Tests
     * compare their order and count.
     */
    val calls = mutableListOf<String>()

    /**
     * Lifecycle and the other calls that record nothing are not asserted on.
     */
    override fun start() {}
    override fun stop() {}
    override fun refreshDiscovery() { calls += "refreshDiscovery" }
    override fun connectToHost(url: String) { calls += "connectToHost:$url" }
    override fun connectToDiscoveredHost(host: DiscoveredHost) { calls += "connectToDiscoveredHost:${host.address}" }
    override fun disconnect() { calls += "disconnect" }
    override fun updateManualUrl(url: String) {}
    override fun startMirroring() { calls += "startMirroring" }
    override fun startReverseMirroring() { calls += "startReverseMirroring" }
    override fun stopMirroring() { calls += "stopMirroring" }
    override fun onScreenCapturePermissionGranted(permission: ScreenCapturePermissionData) {}
    override fun onScreenCapturePermissionDenied(message: String) {}
    override fun confirmBroadcast() {}
    override fun cancelBroadcast() {}
    /**
     * Always succeeds and never calls onProgress.
     */
    override suspend fun sendFileViaRelay(fileName: String, fileSize: Long, fileData: ByteArray, onProgress: (Float) -> Unit) =
        Result.success(Unit)
    override fun requestRemoteControl() { calls += "requestRemoteControl" }
    override fun stopRemoteControl() { calls += "stopRemoteControl" }
    override fun sendRemoteInput(event: RemoteInputEvent) { calls += "sendRemoteInput" }
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.BYOMClientState
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.DiscoveryService
import com.jalvetor.sharex.share.shared.HostScreenControlState
import com.jalvetor.sharex.share.shared.IceServerConfigDefaults
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenControlMessage
import com.jalvetor.sharex.share.shared.createClientController
import com.jalvetor.sharex.share.shared.createWebRtcEngine
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Timeout
import standin.StandInHost
import standin.StandInRelay
import standin.runCommands

/**
 * The controller as rememberAppControllers builds it (real engine, discovery and ICE defaults)
 * against the stand-in host and relay on loopback. Screen capture and the input Robot need an X
 * display (Xvfb in CI).
 */
@Timeout(120)
class ClientControllerStandInTest {

    @Test
    fun connectsByTypedAddressDisconnectsToDiscoveryAndShowsARejection() = withClient {
        connectTo()
        assertEquals("Stand-in Room", state.value.connectedRoomName)

        // Discovery rests while connected; back on the discovery screen it runs again and finds
        // the host, which only starts announcing now.
        host.startAnnouncing(500)
        ui { disconnect() }
        awaitState { it.connectionState == ClientConnectionState.Idle && it.discoveredHosts.any { h -> h.address == "127.0.0.1" } }

        // The rejection is set before the next connect, and its text must reach the state verbatim
        // inside Error.
        command("reject Host is busy right now")
        ui { connectToHost("127.0.0.1:${host.boundPort}") }
        awaitState { it.connectionState == ClientConnectionState.Error("Host is busy right now") }
    }

    @Test
    fun mirroringSendsFramesAndHostScreenControlMovesThePointer() = withClient {
        connectTo()
        ui { startMirroring() }
        // Each wait gates the next call: PermissionRequired, then AwaitingConfirmation after the
        // grant, then Sharing after confirmBroadcast.
        awaitState { it.screenCaptureState == ScreenCaptureState.PermissionRequired }
        ui { onScreenCapturePermissionGranted(ScreenCapturePermissionData()) }
        awaitState { it.screenCaptureState is ScreenCaptureState.AwaitingConfirmation }
        ui { confirmBroadcast() }
        awaitState { it.connectionState == ClientConnectionState.Sharing }
        // Ten frames shows a running stream, not just a first frame.
        awaitTrue("frames at the stand-in") { host.media.framesReceived.get() >= 10 }

        // The host asks to control this screen; once allowed, its tap moves the pointer here.
        awaitTrue("control offer") { host.media.controlMessages.any { it is ScreenControlMessage.Offer } }
        command("control")
        awaitState { it.hostScreenControl == HostScreenControlState.Asking }
        ui { allowHostScreenControl() }
        awaitState { it.hostScreenControl == HostScreenControlState.Active }
        awaitTrue("grant at the stand-in") { ScreenControlMessage.Granted in host.media.controlMessages }
        command("tap 0.25 0.5")
        val screen = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.bounds
        awaitTrue("pointer at the tap") {
            val at = MouseInfo.getPointerInfo().location
            // Expected x is screen.x + 0.25 * (width - 1). On a 1920-wide screen at x 0 that is
            // 479.75, and the tolerance of 1 pixel covers the rounding.
            abs(at.x - (screen.x + 0.25 * (screen.width - 1))) <= 1 && abs(at.y - (screen.y + 0.5 * (screen.height - 1))) <= 1
        }

        ui { stopMirroring() }
        // Stopping mirroring drops back to Connected and also returns host screen control to None.
        awaitState { it.connectionState == ClientConnectionState.Connected && it.hostScreenControl == HostScreenControlState.None }
    }

    @Test
    fun reverseMirroringShowsTheHostScreenAndRemoteControlReachesTheHost() = withClient {
        connectTo()
        ui { startReverseMirroring() }
        awaitState { it.connectionState == ClientConnectionState.Receiving && it.hostVideoTrack != null }

        // A host that refuses control leaves it off and says why.
        command("denycontrol on")
        ui { requestRemoteControl() }
        awaitState { it.blockedToastMessage == "Remote control is turned off on this host" }
        // After a refusal both flags stay false: control is not active and no request is left
        // pending.
        assertTrue(!state.value.remoteControlActive && !state.value.remoteControlRequested)

        command("denycontrol off")
        ui { requestRemoteControl() }
        awaitState { it.remoteControlActive }
        val tap = RemoteInputEvent.Tap(0.5f, 0.5f)
        // The channel may still be opening; input is sent until the first one arrives.
        awaitTrue("input at the stand-in") {
            // The tap is resent on every 100 ms poll until one arrives, so duplicates at the host
            // are expected.
            ui { sendRemoteInput(tap) }
            tap in host.media.inputEvents
        }

        // Leaving the session leaves nothing of the host's screen behind.
        ui { disconnect() }
        awaitState { it.connectionState == ClientConnectionState.Idle && it.hostVideoTrack == null && !it.remoteControlActive }
    }

    @Test
    fun pinConnectionThroughTheRelayDeliversAWholeFile() = withClient {
        // The relay URL is set before the PIN connect and cleared in finally, so later tests
        // connect directly.
        System.setProperty("sharex.remoteServerUrl", relay.url)
        try {
            ui { connectToHost(relay.pin) }
            awaitState { it.connectionState == ClientConnectionState.Connected && it.isRemoteConnection }
            assertEquals("Stand-in Room", state.value.connectedRoomName)

            // Each byte is (i * 7) truncated to a byte: 0, 7, ... 252, then 259 wraps to 3.
            val bytes = ByteArray(600_000) { (it * 7).toByte() }
            val progress = mutableListOf<Float>()
            val result = sendFileViaRelay("lesson.pdf", bytes.size.toLong(), bytes) { progress += it }
            assertTrue(result.isSuccess, "upload result $result")
            assertEquals(1.0f, progress.last())
            val stored = File(host.uploadDir, "lesson.pdf")
            // The full length is awaited before the contents are read, so a partly written file is
            // never compared.
            awaitTrue("stored file") { stored.exists() && stored.length() == bytes.size.toLong() }
            assertContentEquals(bytes, stored.readBytes())
        } finally {
            System.clearProperty("sharex.remoteServerUrl")
        }
    }

    @Test
    fun byomOfferActivatesTheCameraAndFramesReachTheVirtualCamera() = withClient {
        connectTo()
        command("byom")
        awaitState { it.byomState == BYOMClientState.Active && it.byomCameraTrack != null }
        awaitTrue("camera frames at the stand-in camera") { host.media.cameraFrames.get() >= 5 }

        command("stopbyom")
        awaitState { it.byomState == BYOMClientState.Idle && it.byomCameraTrack == null }
    }

    /** The controller under test, its UI thread, and the stand-in it talks to. */
    private class ClientSession(
        controller: ClientController,
        private val uiScope: CoroutineScope,
        val host: StandInHost,
        val relay: StandInRelay,
    ) : ClientController by controller {
        /** A line typed at the stand-in. */
        fun command(line: String) = runCommands(sequenceOf(line), host, relay)

        /** Runs [block] on the controller's thread, as the UI would. */
        suspend fun <T> ui(block: ClientController.() -> T): T = withContext(uiScope.coroutineContext) { block() }

        /**
         * Fails after 30 s. A state already reached matches at once, since first also checks the
         * current value.
         */
        suspend fun awaitState(predicate: (ClientUiState) -> Boolean): ClientUiState =
            withTimeout(30_000) { state.first(predicate) }

        suspend fun connectTo() {
            ui { connectToHost("127.0.0.1:${host.boundPort}") }
            awaitState { it.connectionState == ClientConnectionState.Connected && it.connectedRoomName == host.name }
        }

        suspend fun awaitTrue(what: String, condition: suspend () -> Boolean) {
            // Polls every 100 ms for up to 30 s. withTimeoutOrNull gives null on timeout, which
            // becomes a failure naming what was awaited.
            val ok = withTimeoutOrNull(30_000) {
                while (!condition()) delay(100)
                true
            }
            assertTrue(ok == true, "timed out waiting for $what")
        }
    }

    /**
     * Everything is built fresh per test on free ports. The single-thread executor plays the UI
     * thread, and every controller call goes through ui so they run one at a time on it.
     */
    private fun withClient(block: suspend ClientSession.() -> Unit) {
        val host = StandInHost(name = "Stand-in Room", port = 0).start()
        val relay = StandInRelay(host, port = 0).start()
        val dispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        // SupervisorJob keeps one failing child coroutine from cancelling the whole scope and the
        // controller with it.
        val scope = CoroutineScope(SupervisorJob() + dispatcher)
        val engine = createWebRtcEngine()
        val discovery = DiscoveryService()
        val controller = createClientController(scope, discovery, engine, IceServerConfigDefaults.configured)
        val session = ClientSession(controller, scope, host, relay)
        try {
            runBlocking {
                session.ui { start() }
                session.block()
            }
        } finally {
            // stop must run before scope.cancel: once the scope is cancelled, withContext on its
            // context throws instead of running the block.
            runBlocking { session.ui { stop() } }
            discovery.stopDiscovery()
            scope.cancel()
            // The dispatcher closes only after the scope that uses it is cancelled.
            dispatcher.close()
            engine.release()
            // Stopped in reverse order of creation: the relay was built on the host.
            relay.stop()
            host.stop()
        }
    }
}

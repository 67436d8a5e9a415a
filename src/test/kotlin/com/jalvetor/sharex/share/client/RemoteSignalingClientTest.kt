package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage
import java.io.File
import kotlin.io.encoding.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.StandInHost
import standin.StandInRelay

/** The relay client against the stand-in relay and host on free loopback ports. */
class RemoteSignalingClientTest {
    /**
     * Port 0 gives each instance a free loopback port. The relay admits only PIN 123456 and
     * forwards to this host.
     */
    private val host = StandInHost(name = "Room 4", port = 0).start()
    private val relay = StandInRelay(host, port = 0, pin = "123456").start()

    /**
     * The relay is stopped before the host it forwards to, the reverse of the start order.
     */
    @AfterTest
    fun stopStandIn() {
        relay.stop()
        host.stop()
    }

    @Test
    fun joinsByPinAndExchangesRelayedMessages() = runBlocking<Unit> {
        withTimeout(15_000) {
            val client = RemoteSignalingClient(this, relay.url, hostPin = "123456", clientId = "client-1", clientName = "Laptop")
            // UNDISPATCHED subscribes the collector before connect() runs, so the relay's Hello is
            // among the two messages taken.
            val replies = async(start = CoroutineStart.UNDISPATCHED) { client.incoming.take(2).toList() }
            client.connect()
            // Before the host's Hello names it, a relayed send fails but the session stays open.
            assertFailsWith<IllegalStateException> { client.send(SignalingMessage.StopShare) }
            assertIs<RemoteSignalingClient.ConnectionState.Connected>(client.state.value)

            // The Hello comes from the relay itself, the approval from the host inside a Relay.
            assertEquals(listOf(SignalingMessage.Hello(host.id, "Room 4"), SignalingMessage.ConnectionApproved), replies.await())

            // Messages to the host go wrapped in Relay: a file sent in two chunks arrives whole.
            val bytes = ByteArray(1_000) { it.toByte() }
            client.send(SignalingMessage.FileUploadStart("upload000001", "notes.bin", 1_000, 2))
            // Chunk 0 holds bytes 0..599 and chunk 1 holds bytes 600..999. The end index of
            // Base64.encode is exclusive.
            client.send(SignalingMessage.FileUploadChunk("upload000001", 0, Base64.encode(bytes, 0, 600)))
            client.send(SignalingMessage.FileUploadChunk("upload000001", 1, Base64.encode(bytes, 600, 1_000)))
            client.send(SignalingMessage.FileUploadEnd("upload000001"))
            val stored = File(host.uploadDir, "notes.bin")
            // Polls until the host has written all 1,000 bytes, because a partly written file
            // fails the comparison. The outer timeout bounds the loop.
            while (!(stored.exists() && stored.readBytes().contentEquals(bytes))) delay(50)
            assertContentEquals(bytes, stored.readBytes())
            client.disconnect()
        }
    }

    @Test
    fun wrongPinEndsInThePinError() = runBlocking<Unit> {
        withTimeout(15_000) {
            val client = RemoteSignalingClient(this, relay.url, hostPin = "654321", clientId = "client-1", clientName = "Laptop")
            client.connect()
            // Waits on the flow rather than the current value, since the PIN error can arrive
            // after connect() returns.
            val error = client.state.first { it is RemoteSignalingClient.ConnectionState.Error }
            assertEquals(RemoteSignalingClient.ConnectionState.Error("Invalid PIN"), error)
            client.disconnect()
        }
    }
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.StandInHost

/** The LAN signaling client against the stand-in host on a free loopback port. */
class SignalingClientTest {
    /**
     * Port 0 picks a free port, and host.wsUrl carries it.
     */
    private val host = StandInHost(name = "Room 4", port = 0).start()

    @AfterTest
    fun stopHost() = host.stop()

    /** Connects, says Hello and collects the host's first [count] replies. */
    private suspend fun kotlinx.coroutines.CoroutineScope.join(client: SignalingClient, count: Int) =
        async(start = CoroutineStart.UNDISPATCHED) { client.incoming.take(count).toList() }
            .also { client.connect() }
            .await()

    @Test
    fun joinsTheHostAndIsApproved() = runBlocking<Unit> {
        withTimeout(15_000) {
            val client = SignalingClient(this, host.wsUrl, "client-1", "Laptop")
            assertEquals(
                listOf(SignalingMessage.Hello(host.id, "Room 4"), SignalingMessage.ConnectionApproved),
                join(client, 2),
            )
            assertTrue(client.isConnected())
            client.disconnect()
            // The receive loop that disconnect() cancels leaves its Idle in place.
            delay(300)
            assertEquals(SignalingClient.ConnectionState.Idle, client.state.value)
        }
    }

    @Test
    fun refusedConnectionsEndTheJoin() = runBlocking<Unit> {
        withTimeout(15_000) {
            // Nothing listens on a port just released: the socket is refused.
            val closedPort = ServerSocket(0).use { it.localPort }
            val unreachable = SignalingClient(this, "ws://127.0.0.1:$closedPort/ws", "client-1", "Laptop")
            unreachable.connect()
            // connect() has already returned with the error in state, so there is no wait here.
            val error = assertIs<SignalingClient.ConnectionState.Error>(unreachable.state.value)
            // error.message is shown as the failure text if hostRefused is false.
            assertTrue(error.hostRefused, error.message)

            // A host that turns the client away answers the Hello with ConnectionRejected.
            host.rejectMessage = "can't connect"
            val client = SignalingClient(this, host.wsUrl, "client-1", "Laptop")
            assertEquals(SignalingMessage.ConnectionRejected("can't connect"), join(client, 2)[1])
            client.disconnect()
        }
    }
}

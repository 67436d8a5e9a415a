package com.jalvetor.sharex.share.shared

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.StandInHost

class DiscoveryServiceTest {
    @Test
    fun listsAnnouncingHostsByNameAndDropsSilentOnes() = runBlocking<Unit> {
        // The code fixes both ports: announcements on DISCOVERY_PORT, the name on SIGNALING_PORT.
        val host = StandInHost(name = "Room 4").start()
        val discovery = DiscoveryService()
        try {
            withTimeout(30_000) {
                // Announcing every 500 ms lets discovery list the host quickly and notice the
                // silence soon after stopAnnouncing.
                host.startAnnouncing(intervalMs = 500)
                discovery.startDiscovery()
                val listed = discovery.hosts.first { it.isNotEmpty() }.single()
                assertEquals("127.0.0.1", listed.address)
                assertEquals("Room 4", listed.name)
                assertEquals("ws://127.0.0.1:$SIGNALING_PORT/ws", listed.wsUrl)
                assertTrue(listed.lastSeenMs > 0)

                // A refresh is stop then start: stop lets the port go, so start listens again.
                discovery.stopDiscovery()
                // stopDiscovery empties the list at once.
                assertEquals(emptyList(), discovery.hosts.first())
                discovery.startDiscovery()
                discovery.hosts.first { it.isNotEmpty() }

                host.stopAnnouncing()
                // Nothing removes the host but the lack of announcements, so this wait is bounded
                // only by the 30 s timeout.
                discovery.hosts.first { it.isEmpty() }
            }
        } finally {
            // In finally, so the fixed discovery port is released even when the test fails.
            discovery.stopDiscovery()
            host.stop()
        }
    }
}

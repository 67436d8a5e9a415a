package com.jalvetor.sharex.share.shared

import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Finds hosts on the LAN. Hosts announce themselves with UDP datagrams to [DISCOVERY_PORT]; this
 * client only listens. The datagram's sender names the host's address, its display name comes
 * from GET [HOST_NAME_ENDPOINT_PATH] on [SIGNALING_PORT], and a host not heard from for
 * [HOST_STALE_AFTER_MS] drops off the list.
 */
class DiscoveryService {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val httpClient = createHttpClient()

    private val _hosts = MutableStateFlow<List<DiscoveredHost>>(emptyList())
    val hosts: Flow<List<DiscoveredHost>> = _hosts.asStateFlow()

    private var socket: DatagramSocket? = null
    private var listenJob: Job? = null
    private var pruneJob: Job? = null

    /** Does nothing while already listening; a port that can't be bound is logged, not thrown. */
    @Synchronized
    fun startDiscovery() {
        // A non-null socket means already listening. Start and stop share the lock, so two starts
        // can't bind twice.
        if (socket != null) return
        // A socket closed by stopDiscovery lets go of the port only once its blocked receive has
        // returned, so address reuse lets an immediate restart bind anyway.
        val datagramSocket = runCatching {
            // The socket is created unbound so reuseAddress is set before bind. Setting it after
            // binding is not guaranteed to take effect.
            DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(DISCOVERY_PORT))
            }
        }
            .onFailure { println("DISCOVERY: Cannot listen on UDP $DISCOVERY_PORT: ${it.message}") }
            .getOrNull() ?: return
        socket = datagramSocket
        println("DISCOVERY: Listening for host announcements on UDP $DISCOVERY_PORT")
        listenJob = scope.launch {
            // Only the sender's address is used, so the payload's size and contents never matter.
            val buffer = ByteArray(1024)
            // Closing the socket in stopDiscovery ends the blocking receive with an exception.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    datagramSocket.receive(packet)
                    // This runs inside the receive loop. A new host's name lookup, up to 2 s,
                    // holds up reading the next datagrams.
                    onAnnouncement(packet.address.hostAddress)
                }
            }
        }
        pruneJob = scope.launch {
            while (true) {
                // Checked every second, so a silent host drops off between 6 and 7 s after its
                // last announcement.
                delay(1_000L)
                val cutoff = currentTimeMillis() - HOST_STALE_AFTER_MS
                _hosts.update { hosts -> hosts.filter { it.lastSeenMs >= cutoff } }
            }
        }
    }

    /** Releases the socket and empties the list; [startDiscovery] may be called again. */
    @Synchronized
    fun stopDiscovery() {
        listenJob?.cancel()
        listenJob = null
        pruneJob?.cancel()
        pruneJob = null
        socket?.close()
        socket = null
        _hosts.value = emptyList()
    }

    /** A known host is marked as seen; a new one is listed once its name has been asked for. */
    private suspend fun onAnnouncement(address: String) {
        val now = currentTimeMillis()
        // The address is the key. A repeat announcement only refreshes lastSeenMs and never asks
        // for the name again.
        if (_hosts.value.any { it.address == address }) {
            _hosts.update { hosts -> hosts.map { if (it.address == address) it.copy(lastSeenMs = now) else it } }
            return
        }
        val hostName = fetchHostName(address)
        println("DISCOVERY: Found host $address (${hostName ?: "no name"})")
        // filterNot keeps exactly one entry per address, even if one was added while the name was
        // being fetched.
        _hosts.update { hosts ->
            hosts.filterNot { it.address == address } +
                DiscoveredHost(address = address, deviceName = hostName, lastSeenMs = now)
        }
    }

    /** Null when the host doesn't answer in time or answers with an error or a blank name. */
    private suspend fun fetchHostName(address: String): String? = withTimeoutOrNull(HOST_NAME_TIMEOUT_MS) {
        runCatching {
            val response = httpClient.get("http://$address:$SIGNALING_PORT$HOST_NAME_ENDPOINT_PATH")
            if (response.status.isSuccess()) response.bodyAsText().trim().takeIf { it.isNotBlank() } else null
        }.getOrNull()
    }

    private companion object {
        const val HOST_STALE_AFTER_MS = 6_000L
        const val HOST_NAME_TIMEOUT_MS = 2_000L
    }
}

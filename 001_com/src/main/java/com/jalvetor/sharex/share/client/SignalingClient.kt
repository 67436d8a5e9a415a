/*
 * Keeps one WebSocket signaling connection to a host, sending encoded SignalingMessage values and
 * republishing decoded incoming ones on a shared flow. connect() opens the socket under a mutex,
 * sends Hello, then launches a receiver coroutine in the supplied scope that feeds incoming and
 * moves state to Idle or Error when the socket ends. disconnect() takes the same mutex, sends two
 * best-effort leaving frames, cancels the receiver, closes the socket and resets to Idle. send()
 * reads the shared session field without the mutex and, if the session is null or the write fails,
 * sets Error and throws. Raw socket errors are rewritten into user-facing text with localhost and
 * subnet hints.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.createHttpClient
import com.jalvetor.sharex.share.shared.getClientPlatformId
import com.jalvetor.sharex.share.shared.getLocalIpAddress
import com.jalvetor.sharex.share.shared.shareXJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SignalingClient(
    private val scope: CoroutineScope,
    private val url: String,
    private val clientId: String,
    private val clientName: String
) {

    sealed class ConnectionState {
        data object Idle : ConnectionState()
        data object Connecting : ConnectionState()
        data object Connected : ConnectionState()
        /**
         * hostRefused is set only by a failed connect whose cause chain mentions "Connection
         * refused"; hostSilent is set only by the receiver loop on a pong timeout.
         */
        data class Error(
            val message: String,
            val hostRefused: Boolean = false,
            val hostSilent: Boolean = false
        ) : ConnectionState()
    }

    private val httpClient: HttpClient = createHttpClient()
    private val mutex = Mutex()

    private var session: DefaultClientWebSocketSession? = null
    private var receiverJob: Job? = null

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * With 64 extra slots and DROP_OLDEST, emit never suspends the receiver. A collector more than
     * 64 messages behind loses the oldest ones, and messages emitted while nobody collects are
     * lost.
     */
    private val _incoming = MutableSharedFlow<SignalingMessage>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val incoming: SharedFlow<SignalingMessage> = _incoming.asSharedFlow()

    /**
     * Only Connected and Connecting return early, so a retry from Idle or Error opens a new
     * socket. The mutex stays held through the Hello send, so a concurrent disconnect() waits
     * until connect finishes.
     */
    suspend fun connect(resume: Boolean = false): Unit = mutex.withLock {
        if (_state.value is ConnectionState.Connected || _state.value is ConnectionState.Connecting) return
        _state.value = ConnectionState.Connecting

        // Kept outside the try so a socket that opened but failed on Hello is closed below.
        var openedSession: DefaultClientWebSocketSession? = null
        try {
            println("SIGNALING_CLIENT: Connecting to $url (resume=$resume)")
            val ws = httpClient.webSocketSession(url).also { openedSession = it }
            session = ws
            // Connected is set before Hello. If Hello fails, send() sets Error, clears session and
            // rethrows. The outer catch then overwrites that Error with its own and closes the
            // opened socket.
            _state.value = ConnectionState.Connected

            // Always include platform info and resume flag in Hello
            send(SignalingMessage.Hello(clientId, clientName, getClientPlatformId(), resume))

            // The receiver starts only after Hello was written, and it runs in the caller's scope
            // after connect() returns.
            receiverJob = scope.launch {
                try {
                    for (frame in ws.incoming) {
                        if (frame is Frame.Text) {
                            val text = frame.readText()
                            // A frame that fails to decode is logged and skipped; the loop keeps
                            // reading.
                            val message = runCatching {
                                shareXJson.decodeFromString<SignalingMessage>(text)
                            }.onFailure { decodeError ->
                                println(
                                    "SIGNALING_CLIENT: Ignoring undecodable frame (${decodeError.message}): $text"
                                )
                            }.getOrNull()

                            if (message != null) {
                                _incoming.emit(message)
                            }
                        }
                    }
                    // The channel ended without an exception, so the peer closed the socket.
                    println("SIGNALING_CLIENT: WebSocket closed normally")
                    _state.value = ConnectionState.Idle
                } catch (e: Exception) {
                    // disconnect() cancels this job and sets Idle itself.
                    if (!isActive) throw e
                    val normalizedMessage = normalizeWebSocketError(e)
                    val hostSilent = isPongTimeout(e)
                    println("SIGNALING_CLIENT: WebSocket error (hostSilent=$hostSilent): $normalizedMessage")
                    e.printStackTrace()
                    _state.value =
                        ConnectionState.Error(normalizedMessage, hostRefused = false, hostSilent = hostSilent)
                } finally {
                    // Clears the session whenever the loop ends, so a later send() fails fast
                    // instead of writing to a dead socket. A session opened since by a new
                    // connect() is left alone.
                    if (session === ws) session = null
                }
            }
        } catch (e: Exception) {
            val normalizedMessage = normalizeWebSocketError(e)
            val hostRefused = isConnectionRefused(e)
            println("SIGNALING_CLIENT: Failed to connect (refused=$hostRefused): $normalizedMessage")
            e.printStackTrace()
            _state.value = ConnectionState.Error(normalizedMessage, hostRefused = hostRefused, hostSilent = false)
            // A failure to close is swallowed so the Error state above stands.
            openedSession?.let { runCatching { it.close() } }
            session = null
            return
        }
    }

    /**
     * Runs in any state; with no session, it only cancels the receiver and sets Idle. Each leaving
     * frame has its own runCatching, so if the first fails the second is still tried.
     */
    suspend fun disconnect() = mutex.withLock {
        val ws = session
        if (ws != null) {
            // Best-effort disconnect marker, sent as a plain error message.
            runCatching {
                val fallbackPayload = shareXJson.encodeToString<SignalingMessage>(
                    SignalingMessage.Error("__sharex_client_disconnected__")
                )
                ws.outgoing.send(Frame.Text(fallbackPayload))
                println("SIGNALING_CLIENT: Sent disconnect fallback marker")
            }

            // Best-effort explicit disconnect message before closing the socket.
            runCatching {
                val payload = shareXJson.encodeToString<SignalingMessage>(SignalingMessage.ClientDisconnected)
                ws.outgoing.send(Frame.Text(payload))
                println("SIGNALING_CLIENT: Sent ClientDisconnected")
            }
        }

        // The receiver is cancelled before close() so that the close error it sees makes isActive
        // false and takes the rethrow path.
        receiverJob?.cancel()
        receiverJob = null
        ws?.close()
        session = null
        _state.value = ConnectionState.Idle
    }

    /**
     * No mutex here. connect() calls send() while it holds the mutex, and Mutex is not reentrant.
     */
    suspend fun send(message: SignalingMessage) {
        val ws = session
        if (ws == null) {
            println("SIGNALING_CLIENT: Cannot send message - session is null")
            _state.value = ConnectionState.Error(
                "Connection lost: signaling session unavailable",
                hostRefused = false,
                hostSilent = false
            )
            throw IllegalStateException("Signaling session unavailable")
        }

        try {
            val payload = shareXJson.encodeToString<SignalingMessage>(message)
            ws.outgoing.send(Frame.Text(payload))
            println("SIGNALING_CLIENT: Sent ${message::class.simpleName}")
        } catch (throwable: Exception) {
            val normalized = normalizeWebSocketError(throwable)
            println("SIGNALING_CLIENT: Error sending message: $normalized")
            _state.value = ConnectionState.Error(normalized, hostRefused = false, hostSilent = false)
            // Clearing the session makes later sends fail at the null check instead of writing to
            // a broken socket.
            session = null
            throw throwable
        }
    }

    fun isConnected(): Boolean = _state.value is ConnectionState.Connected

    /** Tells the host the rotation, in degrees, to apply to the mirrored capture. */
    suspend fun sendDisplayRotation(rotation: Int) {
        send(SignalingMessage.DisplayRotation(rotation))
    }

    /**
     * Tells the host why this client is leaving, ahead of [disconnect], which sends the
     * ClientDisconnected itself.
     */
    suspend fun sendClientDisconnecting(reason: String) {
        println("SIGNALING_CLIENT: Client disconnecting: $reason")
        send(SignalingMessage.DiagnosticLog("Client disconnecting: $reason"))
    }

    // Checks the error and up to seven nested causes.
    private fun isConnectionRefused(error: Throwable): Boolean {
        // The walk stops at eight throwables even if the cause chain is long or loops back on
        // itself.
        return generateSequence(error) { it.cause }.take(8)
            .any { it.message?.contains("Connection refused", ignoreCase = true) == true }
    }

    private fun isPongTimeout(error: Throwable): Boolean {
        return generateSequence(error) { it.cause }.take(8)
            .any { it.message?.contains("didn't receive pong", ignoreCase = true) == true }
    }

    private fun normalizeWebSocketError(error: Throwable): String {
        val rawMessage = error.message?.trim().orEmpty()
        val subnetHint = buildSubnetMismatchHint(url)
        val localhostHint = if (url.contains("localhost", ignoreCase = true) || url.contains("127.0.0.1")) {
            " If the host is on another device, use that device's LAN IP instead of localhost."
        } else {
            ""
        }

        // "timed out" already matches the first two timeout phrases, so any message containing it
        // takes this branch.
        if (rawMessage.contains("Socket timeout", ignoreCase = true) ||
            rawMessage.contains("request timed out", ignoreCase = true) ||
            rawMessage.contains("timed out", ignoreCase = true) ||
            rawMessage.contains("Connection refused", ignoreCase = true) ||
            rawMessage.contains("No route to host", ignoreCase = true) ||
            rawMessage.contains("Failed to connect", ignoreCase = true)
        ) {
            return "Cannot reach host at ${url}.$localhostHint$subnetHint Ensure the host screen is open, direct connection is enabled if required, and both devices are on the same network."
        }

        if (rawMessage.contains("localhost/127.0.0.1")) {
            return "Cannot reach host at ${url}.${localhostHint}$subnetHint"
        }

        // A blank raw message falls back to the reachability text, which has no advice sentence.
        return if (rawMessage.isNotBlank()) {
            "Connection lost: ${rawMessage}${subnetHint}"
        } else {
            "Cannot reach host at ${url}.${localhostHint}$subnetHint"
        }
    }

    private fun buildSubnetMismatchHint(targetUrl: String): String {
        val hostIpv4 = extractIpv4Host(targetUrl) ?: return ""
        val localIpv4 = getLocalIpAddress() ?: return ""
        return if (!isSameSubnet24(localIpv4, hostIpv4)) {
            " Device IP is $localIpv4, host IP is $hostIpv4."
        } else {
            ""
        }
    }

    private fun extractIpv4Host(targetUrl: String): String? {
        val withoutScheme = targetUrl.substringAfter("://", targetUrl)
        val authority = withoutScheme.substringBefore('/')
        val host = authority.substringBefore(':')
        val parts = host.split('.')
        // Each of exactly four parts must parse as an integer in 0..255. Hostnames, "256" and
        // empty parts yield null, so no subnet hint is built.
        if (parts.size != 4 || parts.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) {
            return null
        }
        return host
    }

    private fun isSameSubnet24(localIp: String, remoteIp: String): Boolean {
        val localParts = localIp.split('.').take(3)
        val remoteParts = remoteIp.split('.').take(3)
        // The octets are compared as text, so "192.168.01.x" and "192.168.1.x" count as different
        // subnets. The size check rejects a local address with fewer than three dots.
        return localParts.size == 3 && remoteParts.size == 3 && localParts == remoteParts
    }
}

/*
 * Keeps one websocket to a signaling server for a client that joins a host either by a known host
 * id or by a PIN. connect opens the socket, sends a greeting and starts a receiver coroutine that
 * decodes text frames and passes them through handleMessage into the incoming flow. send wraps
 * everything except the two greeting types in a Relay addressed to the resolved host, which in PIN
 * mode is learned from the first Hello. disconnect sends two relayed farewell messages, then tears
 * the session down. connect and disconnect are serialized by a mutex, while send and the receiver
 * touch the shared fields without it, and progress is reported through state.
 */
package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.RemoteServerConfig
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.clientPlatformId
import com.jalvetor.sharex.share.shared.createHttpClient
import com.jalvetor.sharex.share.shared.decodeSignalingMessage
import com.jalvetor.sharex.share.shared.encodeSignalingMessage
import com.jalvetor.sharex.share.shared.platformName
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.http.HttpHeaders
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

/**
 * The constructor needs exactly one of hostId or hostPin, and the given scope runs the receiver
 * coroutine, so cancelling that scope also ends receiving.
 */
class RemoteSignalingClient(
    private val scope: CoroutineScope,
    private val remoteServerUrl: String,
    private val hostId: String? = null,
    private val hostPin: String? = null,
    private val clientId: String,
    private val clientName: String
) {
    init {
        // The two null checks differ only when exactly one of them is null, so passing both or
        // neither throws IllegalArgumentException when the object is built.
        require((hostId == null) != (hostPin == null)) {
            "RemoteSignalingClient requires exactly one of hostId or hostPin"
        }
    }

    /**
     * Created once for this instance and reused by every connect attempt, including reconnects.
     */
    private val httpClient: HttpClient = createHttpClient()
    /**
     * Written by connect, send and the receiver's finally block, and null whenever no usable
     * socket exists; send checks it before writing anything.
     */
    private var session: DefaultClientWebSocketSession? = null
    /**
     * Only connect and disconnect take this lock, so a send can run at the same time as either of
     * them.
     */
    private val mutex = Mutex()

    private var receiverJob: Job? = null
    /**
     * Starts as hostId, so it stays null in PIN mode until a Hello sets it; disconnect resets it
     * to hostId, which makes the next PIN session resolve the host again.
     */
    private var resolvedHostId: String? = hostId

    sealed class ConnectionState {
        data object Idle : ConnectionState()
        data object Connecting : ConnectionState()
        data object Connected : ConnectionState()
        /**
         * Holds readable text, either from normalizeWebSocketError or from a server Error message.
         */
        data class Error(val message: String) : ConnectionState()
    }

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    val state: StateFlow<ConnectionState> = _state.asStateFlow()

    /**
     * There is no replay, so late collectors miss earlier messages, and DROP_OLDEST means emit
     * never suspends: past 64 buffered items the oldest one is lost.
     */
    private val _incoming = MutableSharedFlow<SignalingMessage>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val incoming: SharedFlow<SignalingMessage> = _incoming.asSharedFlow()

    /**
     * Failures are not thrown to the caller but end as an Error state. The resume flag is only
     * passed through in the greeting.
     */
    suspend fun connect(resume: Boolean = false) {
        mutex.withLock {
            // Both Idle and Error allow a new attempt, while a live or in-progress connection
            // makes this call a no-op.
            if (_state.value is ConnectionState.Connected || _state.value is ConnectionState.Connecting) return@withLock
            
            _state.value = ConnectionState.Connecting
            // Kept outside the try so a socket that opened but failed on the greeting is closed below.
            var openedSession: DefaultClientWebSocketSession? = null
            try {
                println("REMOTE_CLIENT: Connecting to $remoteServerUrl")
                // On Web platforms a configured token is also put in the URL: a URL without '?'
                // gets "?token=<token>", and one that already has a query gets "&token=<token>".
                val connectUrl = if (platformName.startsWith("Web")) {
                    RemoteServerConfig.SIGNALING_AUTH_TOKEN?.let { token ->
                        val delimiter = if (remoteServerUrl.contains('?')) '&' else '?'
                        "$remoteServerUrl${delimiter}token=$token"
                    } ?: remoteServerUrl
                } else {
                    remoteServerUrl
                }
                // The bearer header is added on every platform whenever a token is configured, so
                // Web clients send the token twice.
                val ws = httpClient.webSocketSession(connectUrl) {
                    RemoteServerConfig.SIGNALING_AUTH_TOKEN?.let { token ->
                        headers.append(HttpHeaders.Authorization, "Bearer $token")
                    }
                }.also { openedSession = it }
                // This has to be assigned before the greeting, because send reads session and
                // throws while it is null.
                session = ws
                // The state is Connected as soon as the socket opens, before any host has answered
                // the greeting.
                _state.value = ConnectionState.Connected
                
                // Send greeting
                val targetHostId = resolvedHostId
                // A reconnect after an error, without disconnect in between, keeps the host id
                // learned from Hello, so a PIN client then greets by id.
                if (targetHostId != null) {
                    send(
                        SignalingMessage.JoinHost(
                            hostId = targetHostId,
                            clientId = clientId,
                            clientName = clientName,
                            clientPlatform = clientPlatformId,
                            resume = resume
                        )
                    )
                    println("REMOTE_CLIENT: Joining host by ID: $targetHostId (resume=$resume)")
                } else {
                    send(
                        SignalingMessage.JoinHostByPin(
                            pin = hostPin.orEmpty(),
                            clientId = clientId,
                            clientName = clientName,
                            clientPlatform = clientPlatformId,
                            resume = resume
                        )
                    )
                    println("REMOTE_CLIENT: Joining host by PIN (resume=$resume)")
                }

                // Launched in the outer scope, so it outlives the lock, and connect returns as
                // soon as the greeting is sent.
                receiverJob = scope.launch {
                    try {
                        // Frames that are not text are skipped without a log entry.
                        for (frame in ws.incoming) {
                            if (frame is Frame.Text) {
                                val txt = frame.readText()
                                // Undecodable text is not fatal. Its "type" field is inspected,
                                // and it is logged and dropped unless it marks the wrong kind of
                                // endpoint.
                                runCatching { decodeSignalingMessage(txt) }.getOrElse { parseError ->
                                    val nonSignalingType = extractJsonType(txt)
                                    if (nonSignalingType == "hot") {
                                        val errorMessage =
                                            "Connected to a non-signaling websocket endpoint (received 'hot'). " +
                                                "Please configure the signaling server URL. Current URL: $remoteServerUrl"
                                        println("REMOTE_CLIENT: $errorMessage")
                                        _state.value = ConnectionState.Error(errorMessage)
                                        ws.close()
                                        // Stops the loop without reaching the Idle assignment
                                        // below, so the Error state set above stays visible.
                                        return@launch
                                    }

                                    println(
                                        "REMOTE_CLIENT: Ignoring non-signaling frame. " +
                                            "Error=${parseError.message}, payload=$txt"
                                    )
                                    null
                                }?.let { msg ->
                                    handleMessage(msg)
                                }
                            }
                        }
                        // If loop finishes, connection closed normally
                        println("REMOTE_CLIENT: WebSocket closed normally")
                        // Reached when the server closes the channel, and it returns the state to
                        // Idle so a later connect can proceed.
                        _state.value = ConnectionState.Idle
                    } catch (e: Exception) {
                        // disconnect() cancels this job and sets Idle itself.
                        if (!isActive) throw e
                        val normalized = normalizeWebSocketError(e)
                        println("REMOTE_CLIENT: WebSocket error: $normalized")
                        e.printStackTrace()
                        _state.value = ConnectionState.Error(normalized)
                    } finally {
                        // A session opened since by a new connect() is left alone.
                        if (session === ws) session = null
                    }
                }
            } catch (e: Exception) {
                // Also catches greeting failures thrown by send, which has already set Error and
                // cleared session. Closing openedSession here stops the half-open socket from
                // staying open.
                val normalized = normalizeWebSocketError(e)
                println("REMOTE_CLIENT: Failed to connect: $normalized")
                e.printStackTrace()
                _state.value = ConnectionState.Error(normalized)
                openedSession?.let { runCatching { it.close() } }
                session = null
            }
        }
    }

    suspend fun disconnect() {
        mutex.withLock {
            val currentSession = session
            // In PIN mode before any Hello both ids are null, so no farewell is sent.
            val currentHostId = resolvedHostId ?: hostId
            
            // Try to send disconnect message
            if (currentSession != null && currentHostId != null) {
                // Each farewell is written straight to outgoing inside its own runCatching rather
                // than through send, so a failed write neither sets Error nor stops the teardown
                // below.
                runCatching {
                    val fallbackMsg = SignalingMessage.Relay(
                        from = clientId,
                        to = currentHostId,
                        payload = SignalingMessage.Error(message = "__sharex_client_disconnected__")
                    )
                    val fallbackPayload = encodeSignalingMessage(fallbackMsg)
                    currentSession.outgoing.send(Frame.Text(fallbackPayload))
                    println("REMOTE_CLIENT: Sent disconnect fallback marker")
                }
                // Sent after the Error-payload marker, as a second relayed notice of the same
                // disconnect.
                runCatching {
                    val msg = SignalingMessage.Relay(
                        from = clientId,
                        to = currentHostId,
                        payload = SignalingMessage.ClientDisconnected
                    )
                    val payload = encodeSignalingMessage(msg)
                    currentSession.outgoing.send(Frame.Text(payload))
                    println("REMOTE_CLIENT: Sent ClientDisconnected")
                }
            }
            
            // The job is cancelled before the socket closes, so its catch block finds isActive
            // false and rethrows instead of reporting the close as an error.
            receiverJob?.cancel()
            receiverJob = null
            currentSession?.close()
            session = null
            resolvedHostId = hostId
            _state.value = ConnectionState.Idle
        }
    }

    /**
     * Throws IllegalStateException with an Error state when there is no session. Throws the same
     * exception with state unchanged when a non-greeting message meets an unresolved host. Write
     * failures set Error, drop the session and are rethrown.
     */
    suspend fun send(message: SignalingMessage) {
        val currentSession = session
        if (currentSession == null) {
            println("REMOTE_CLIENT: Cannot send message - session is null")
            _state.value = ConnectionState.Error("Connection lost: signaling session unavailable")
            throw IllegalStateException("Remote signaling session unavailable")
        }
        
        // Only the two greeting types are sent unwrapped. Everything else is relayed to the
        // resolved host, so in PIN mode nothing else can be sent before a Hello arrives; that
        // send fails but leaves the session open.
        val msgToSend: SignalingMessage = when (message) {
            is SignalingMessage.JoinHost -> message // Direct message for greeting
            is SignalingMessage.JoinHostByPin -> message // Direct message for greeting by PIN
            else -> {
                // Relaying before the Hello fails here, before anything is written.
                val targetHostId = resolvedHostId
                    ?: throw IllegalStateException("Host is not resolved yet")
                SignalingMessage.Relay(from = clientId, to = targetHostId, payload = message)
            }
        }

        try {
            val payload = encodeSignalingMessage(msgToSend)
            currentSession.outgoing.send(Frame.Text(payload))
            println("REMOTE_CLIENT: Sent ${message::class.simpleName}")
        } catch (e: Exception) {
            val normalized = normalizeWebSocketError(e)
            println("REMOTE_CLIENT: Error sending message: $normalized")
            _state.value = ConnectionState.Error(normalized)
            session = null
            throw e
        }
    }

    /**
     * Turns a socket exception into user-facing text, adding a hint about localhost whenever the
     * server URL names localhost or 127.0.0.1.
     */
    private fun normalizeWebSocketError(error: Throwable): String {
        val raw = error.message?.trim().orEmpty()
        val localhostHint = if (
            remoteServerUrl.contains("localhost", ignoreCase = true) ||
            remoteServerUrl.contains("127.0.0.1")
        ) {
            " If your web client is on a different device, replace 'localhost' with the host machine IP."
        } else {
            ""
        }

        if (raw.contains("localhost/127.0.0.1")) {
            return "Cannot reach signaling server at $remoteServerUrl.$localhostHint Ensure signaling server is running and reachable."
        }

        // Blank messages and ones that look like serialized browser error events count as
        // unreachable-server cases. The case-insensitive "Event" check matches any message
        // containing that word.
        val looksLikeBrowserEvent =
            raw.contains("\"isTrusted\":true") ||
                raw.contains("\"type\":\"error\"") ||
                raw.contains("\"type\": \"error\"") ||
                raw.contains("Event", ignoreCase = true) ||
                raw.isBlank()

        // Any other message is kept as it is after "Connection lost: ".
        return if (looksLikeBrowserEvent) {
            "Cannot reach signaling server at $remoteServerUrl.$localhostHint Ensure signaling server is running and the URL is correct."
        } else {
            "Connection lost: $raw"
        }
    }

    /**
     * Handles decoded messages: Hello fixes the host, relays from the expected host are unwrapped,
     * server errors update state, and everything else is emitted unchanged.
     */
    private suspend fun handleMessage(message: SignalingMessage) {
        if (message is SignalingMessage.Hello) {
            val currentResolved = resolvedHostId
            // Once a host is resolved, a Hello from a different id is dropped, while one from the
            // same id is emitted again.
            if (currentResolved != null && currentResolved != message.clientId) {
                println(
                    "REMOTE_CLIENT: Ignoring Hello from unexpected host " +
                        "(expected=$currentResolved, actual=${message.clientId})"
                )
                return
            }
            resolvedHostId = message.clientId
            println("REMOTE_CLIENT: Connected to host: ${message.clientName} (${message.clientId})")
            // Propagate Hello to listeners
            _incoming.emit(message)
            return
        }

        if (message is SignalingMessage.Relay) {
            // The expected id is null only in PIN mode before a Hello, and then relays from any
            // sender are accepted.
            val expectedHostId = resolvedHostId ?: hostId
            if (expectedHostId != null && message.from != expectedHostId) {
                println(
                    "REMOTE_CLIENT: Ignoring relayed ${message.payload::class.simpleName} " +
                        "from unexpected host ${message.from} (expected=$expectedHostId)"
                )
                return
            }
            println("REMOTE_CLIENT: Received relayed ${message.payload::class.simpleName} from ${message.from}")
            // Listeners receive the inner payload; the Relay envelope and its sender are dropped.
            _incoming.emit(message.payload)
            return
        }
        
        // Handle server errors
        if (message is SignalingMessage.Error) {
            // Only this exact text counts as a warning; any other server error message becomes the
            // Error state.
            if (message.message == "Invalid message format") {
                // Non-fatal parse warning from server; state is left unchanged
                println("REMOTE_CLIENT: Server warning (non-fatal): ${message.message}")
            } else {
                println("REMOTE_CLIENT: Server error: ${message.message}")
                _state.value = ConnectionState.Error(message.message)
            }
            return
        }

        // Pass through other messages
        println("REMOTE_CLIENT: Received ${message::class.simpleName}")
        _incoming.emit(message)
    }

    /**
     * Returns the first quoted "type" value found anywhere in the text, which may come from a
     * nested object, or null when none is present.
     */
    private fun extractJsonType(payload: String): String? {
        val match = typeRegex.find(payload) ?: return null
        return match.groupValues.getOrNull(1)
    }

    companion object {
        /**
         * Matches the quoted key type, optional whitespace around the colon, and captures the
         * characters up to the next double quote.
         */
        private val typeRegex = Regex("\\\"type\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"")
    }
}

package standin

import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.decodeSignalingMessage
import com.jalvetor.sharex.share.shared.encodeSignalingMessage
import io.ktor.http.HttpHeaders
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

/**
 * Stands in for the relay server, on loopback only: a WebSocket endpoint at [RELAY_PATH] that
 * holds [host] under a 6-digit [pin]. A client joins with JoinHostByPin or JoinHost and gets the
 * host's Hello; after that its Relay messages are unwrapped and handed to the host, and the host's
 * messages go back wrapped in Relay. [port] 0 picks a free port.
 */
class StandInRelay(
    private val host: StandInHost,
    private val port: Int = DEFAULT_RELAY_PORT,
    val pin: String = "%06d".format(Random.nextInt(1_000_000)),
) {
    private var server: EmbeddedServer<*, *>? = null

    var boundPort: Int = port
        private set

    val url: String
        get() = "ws://127.0.0.1:$boundPort$RELAY_PATH"

    fun start(): StandInRelay {
        val started = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing {
                webSocket(RELAY_PATH) {
                    val hasToken = call.request.headers[HttpHeaders.Authorization] != null
                    println("RELAY: Client connected${if (hasToken) " with a bearer token" else ""}")
                    val reply: suspend (SignalingMessage) -> Unit = { message ->
                        println("RELAY: -> ${describe(message)}")
                        outgoing.send(Frame.Text(encodeSignalingMessage(message)))
                    }
                    // Answers the join with the host's Hello, then lets the host admit the client.
                    suspend fun join(clientId: String, message: SignalingMessage): StandInPeer {
                        reply(SignalingMessage.Hello(host.id, host.name))
                        val joined = StandInPeer("relayed client $clientId") { payload ->
                            reply(SignalingMessage.Relay(from = host.id, to = clientId, payload = payload))
                        }
                        host.onMessage(joined, message)
                        return joined
                    }
                    var peer: StandInPeer? = null
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Text) continue
                            val text = frame.readText()
                            val message = runCatching { decodeSignalingMessage(text) }.getOrNull()
                            if (message == null) {
                                println("RELAY: <- undecodable frame: $text")
                                reply(SignalingMessage.Error("Invalid message format"))
                                continue
                            }
                            println("RELAY: <- ${describe(message)}")
                            when (message) {
                                is SignalingMessage.JoinHostByPin ->
                                    if (message.pin == pin) peer = join(message.clientId, message)
                                    else reply(SignalingMessage.Error("Invalid PIN"))
                                is SignalingMessage.JoinHost ->
                                    if (message.hostId == host.id) peer = join(message.clientId, message)
                                    else reply(SignalingMessage.Error("Host not found"))
                                is SignalingMessage.Relay -> {
                                    val joined = peer
                                    if (joined == null || message.to != host.id) {
                                        reply(SignalingMessage.Error("Unknown recipient ${message.to}"))
                                    } else {
                                        host.onMessage(joined, message.payload)
                                    }
                                }
                                else -> reply(SignalingMessage.Error("Invalid message format"))
                            }
                        }
                    } finally {
                        println("RELAY: Client disconnected")
                        peer?.let(host::onPeerGone)
                    }
                }
            }
        }.start(wait = false)
        server = started
        boundPort = runBlocking { started.engine.resolvedConnectors().first().port }
        println("RELAY: Listening at $url; host \"${host.name}\" (id ${host.id}) is held under PIN $pin")
        return this
    }

    fun stop() {
        server?.stop(100, 500)
        server = null
    }

    companion object {
        const val DEFAULT_RELAY_PORT = 9091
        const val RELAY_PATH = "/relay"
    }
}

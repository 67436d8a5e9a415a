package standin

import com.jalvetor.sharex.share.shared.DISCOVERY_PORT
import com.jalvetor.sharex.share.shared.FILE_UPLOAD_ENDPOINT_PATH
import com.jalvetor.sharex.share.shared.HOST_NAME_ENDPOINT_PATH
import com.jalvetor.sharex.share.shared.SIGNALING_PORT
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.decodeSignalingMessage
import com.jalvetor.sharex.share.shared.encodeSignalingMessage
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * One client as the stand-in host sees it, reached directly or through the relay; [deliver]
 * puts a message on that client's way.
 */
class StandInPeer(val label: String, private val deliver: suspend (SignalingMessage) -> Unit) {
    suspend fun send(message: SignalingMessage) {
        println("HOST: -> $label ${describe(message)}")
        deliver(message)
    }
}

/**
 * Stands in for the receiving device (the "host"), on loopback only: WebSocket signaling at /ws,
 * its name at GET /host-name, file uploads at POST /upload (stored in [uploadDir]), and an
 * announcement datagram to 127.0.0.1:[DISCOVERY_PORT] every few seconds while announcing.
 * [port] 0 picks a free port; [boundPort] tells which.
 */
class StandInHost(
    val name: String = "Stand-in Host",
    val id: String = "standin-" + UUID.randomUUID().toString().take(8),
    private val port: Int = SIGNALING_PORT,
    val uploadDir: File = Files.createTempDirectory("sharex-standin-uploads").toFile(),
) {
    /** The WebRTC side: shares, remote control, BYOM and the stand-in camera. */
    val media = StandInMedia()

    /** When set, joins are answered with ConnectionRejected carrying this text. */
    @Volatile
    var rejectMessage: String? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val clients = CopyOnWriteArrayList<StandInPeer>()
    private val uploads = ConcurrentHashMap<String, RelayedUpload>()
    private var server: EmbeddedServer<*, *>? = null
    private var announceJob: Job? = null

    var boundPort: Int = port
        private set

    val wsUrl: String
        get() = "ws://127.0.0.1:$boundPort/ws"

    fun start(): StandInHost {
        val started = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing {
                webSocket("/ws") {
                    val peer = StandInPeer("direct client") { outgoing.send(Frame.Text(encodeSignalingMessage(it))) }
                    try {
                        for (frame in incoming) {
                            if (frame !is Frame.Text) continue
                            val text = frame.readText()
                            val message = runCatching { decodeSignalingMessage(text) }.getOrNull()
                            if (message == null) {
                                println("HOST: <- undecodable frame: $text")
                                peer.send(SignalingMessage.Error("Invalid message format"))
                            } else {
                                onMessage(peer, message)
                            }
                        }
                    } finally {
                        onPeerGone(peer)
                    }
                }
                get(HOST_NAME_ENDPOINT_PATH) {
                    println("HOST: <- GET $HOST_NAME_ENDPOINT_PATH")
                    call.respondText(name)
                }
                post(FILE_UPLOAD_ENDPOINT_PATH) {
                    println("HOST: <- POST $FILE_UPLOAD_ENDPOINT_PATH")
                    var stored: File? = null
                    call.receiveMultipart(formFieldLimit = Long.MAX_VALUE).forEachPart { part ->
                        if (part is PartData.FileItem) {
                            stored = storeFile(part.originalFileName ?: "upload.bin", part.provider().toByteArray())
                        }
                        part.dispose()
                    }
                    if (stored != null) call.respondText("OK") else call.respondText("No file part", status = HttpStatusCode.BadRequest)
                }
            }
        }.start(wait = false)
        server = started
        boundPort = runBlocking { started.engine.resolvedConnectors().first().port }
        media.start()
        println("HOST: \"$name\" (id $id) listening at $wsUrl; uploads are stored in $uploadDir")
        return this
    }

    fun stop() {
        stopAnnouncing()
        media.stop()
        server?.stop(100, 500)
        server = null
    }

    /**
     * Every message a client sends reaches the host here, whether it came over /ws or unwrapped
     * by the relay. Add the host's answers to further messages in this one place.
     */
    suspend fun onMessage(peer: StandInPeer, message: SignalingMessage) {
        println("HOST: <- ${peer.label} ${describe(message)}")
        media.onMessage(peer, message)
        when (message) {
            is SignalingMessage.Hello -> {
                peer.send(SignalingMessage.Hello(id, name))
                admit(peer)
            }
            // The relay has already answered the join with this host's Hello.
            is SignalingMessage.JoinHost, is SignalingMessage.JoinHostByPin -> admit(peer)
            is SignalingMessage.ClientDisconnected -> clients.remove(peer)
            is SignalingMessage.FileUploadStart ->
                uploads[message.uploadId] = RelayedUpload(message.fileName, message.totalChunks)
            is SignalingMessage.FileUploadChunk ->
                uploads[message.uploadId]?.chunks?.put(message.index, Base64.getDecoder().decode(message.data))
            is SignalingMessage.FileUploadEnd -> uploads.remove(message.uploadId)?.let { upload ->
                if (upload.chunks.size != upload.totalChunks) {
                    println("HOST: Upload ${message.uploadId} ended with ${upload.chunks.size} of ${upload.totalChunks} chunks")
                }
                val bytes = upload.chunks.values.fold(ByteArray(0)) { acc, chunk -> acc + chunk }
                storeFile(upload.fileName, bytes)
            }
            else -> Unit
        }
    }

    fun onPeerGone(peer: StandInPeer) {
        if (clients.remove(peer)) println("HOST: ${peer.label} left")
    }

    /** Sends [message] to every admitted client; used by the stdin commands. */
    suspend fun sendToClients(message: SignalingMessage) {
        if (clients.isEmpty()) println("HOST: No client connected")
        clients.forEach { runCatching { it.send(message) } }
    }

    fun startAnnouncing(intervalMs: Long = ANNOUNCE_INTERVAL_MS) {
        if (announceJob != null) return
        println("HOST: Announcing to 127.0.0.1:$DISCOVERY_PORT every $intervalMs ms")
        announceJob = scope.launch {
            val loopback = InetAddress.getByName("127.0.0.1")
            DatagramSocket(InetSocketAddress(loopback, 0)).use { socket ->
                val payload = "SHAREX_HOST $id".toByteArray()
                while (isActive) {
                    runCatching { socket.send(DatagramPacket(payload, payload.size, loopback, DISCOVERY_PORT)) }
                    delay(intervalMs)
                }
            }
        }
    }

    fun stopAnnouncing() {
        if (announceJob == null) return
        announceJob?.cancel()
        announceJob = null
        println("HOST: Stopped announcing")
    }

    private suspend fun admit(peer: StandInPeer) {
        val rejection = rejectMessage
        if (rejection != null) {
            peer.send(SignalingMessage.ConnectionRejected(rejection))
        } else {
            clients.addIfAbsent(peer)
            peer.send(SignalingMessage.ConnectionApproved)
        }
    }

    private fun storeFile(fileName: String, bytes: ByteArray): File {
        val file = File(uploadDir, File(fileName).name)
        file.writeBytes(bytes)
        println("HOST: Stored $fileName (${bytes.size} bytes) at $file")
        return file
    }

    private class RelayedUpload(val fileName: String, val totalChunks: Int) {
        val chunks = sortedMapOf<Int, ByteArray>()
    }

    companion object {
        const val ANNOUNCE_INTERVAL_MS = 2_000L
    }
}

/** A message for the log; file chunks show their size instead of their data. */
fun describe(message: SignalingMessage): String = when (message) {
    is SignalingMessage.FileUploadChunk -> "FileUploadChunk(uploadId=${message.uploadId}, index=${message.index}, ${message.data.length} base64 chars)"
    is SignalingMessage.Relay -> "Relay(from=${message.from}, to=${message.to}, payload=${describe(message.payload)})"
    else -> message.toString()
}

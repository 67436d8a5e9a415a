package standin

import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.RemoteInputEvent
import com.jalvetor.sharex.share.shared.ScreenControlMessage
import com.jalvetor.sharex.share.shared.SdpType
import com.jalvetor.sharex.share.shared.SessionDescriptionData
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.shareXJson
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.io.DataInputStream
import java.io.EOFException
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The stand-in host's WebRTC side, with webrtc-java: it answers the client's screen-share offer
 * and counts the video frames that arrive; after approving a reverse share it answers the
 * client's next offer with a moving picture of its own; it approves (or, when
 * [denyRemoteControl] is set, denies) remote control and logs the input events that arrive on
 * the "remote-input" channel (negotiated, id 100); on command it asks to control the client's
 * screen and sends input, and offers a camera (BYOM) of its own. It also stands in for the
 * virtual camera: BYOMVideoSink's "BYVC" frames on 127.0.0.1:[cameraPort] are read and counted.
 */
class StandInMedia(private val cameraPort: Int = CAMERA_PORT) {
    private val factory = PeerConnectionFactory(HeadlessAudioDeviceModule())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Video frames received from the client's screen share. */
    val framesReceived = AtomicLong()

    /** "BYVC" frames read on the camera socket. */
    val cameraFrames = AtomicLong()

    /** Remote-control input the client sent while it views this host's screen. */
    val inputEvents = CopyOnWriteArrayList<RemoteInputEvent>()

    /** Screen-control messages the client sent (offer, granted, denied, stop). */
    val controlMessages = CopyOnWriteArrayList<ScreenControlMessage>()

    /** When set, RequestRemoteControl is denied. */
    @Volatile
    var denyRemoteControl = false

    @Volatile
    private var reverseApproved = false

    @Volatile
    private var lastPeer: StandInPeer? = null
    private var share: Session? = null
    private var byom: Session? = null
    private val pendingShareIce = CopyOnWriteArrayList<IceCandidateData>()
    private var picture: MovingPicture? = null
    private var cameraServer: ServerSocket? = null

    /** Opens the camera socket; a port in use is logged, not thrown. */
    fun start(): StandInMedia {
        val server = runCatching { ServerSocket(cameraPort, 4, InetAddress.getByName("127.0.0.1")) }
            .onFailure { println("MEDIA: Camera socket 127.0.0.1:$cameraPort unavailable: ${it.message}") }
            .getOrNull() ?: return this
        cameraServer = server
        println("MEDIA: Stand-in camera listening on 127.0.0.1:$cameraPort")
        Thread({ acceptCameraClients(server) }, "standin-camera").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        share?.close()
        byom?.close()
        share = null
        byom = null
        picture?.stop()
        picture = null
        runCatching { cameraServer?.close() }
        cameraServer = null
        runCatching { factory.dispose() }
    }

    /** The media messages of one client; everything else is the signaling host's. */
    suspend fun onMessage(peer: StandInPeer, message: SignalingMessage) {
        lastPeer = peer
        when (message) {
            is SignalingMessage.Offer -> answerOffer(peer, message.sdp)
            // A candidate may overtake its offer; it waits for the session whose offer it belongs to.
            is SignalingMessage.Ice -> share.let { session ->
                if (session != null && session.owns(message.candidate)) session.addIce(message.candidate)
                else pendingShareIce += message.candidate
            }
            is SignalingMessage.RequestReverseShare -> {
                reverseApproved = true
                peer.send(SignalingMessage.ReverseShareApproved)
            }
            is SignalingMessage.CancelReverseShare -> reverseApproved = false
            is SignalingMessage.RequestRemoteControl ->
                if (denyRemoteControl) {
                    peer.send(SignalingMessage.RemoteControlDenied("Remote control is turned off on this host"))
                } else {
                    peer.send(SignalingMessage.RemoteControlApproved)
                }
            is SignalingMessage.StopShare -> {
                share?.close()
                share = null
                pendingShareIce.clear()
            }
            is SignalingMessage.BYOMAnswer -> byom?.let { session ->
                session.setRemote(RTCSessionDescription(RTCSdpType.ANSWER, message.answer.sdp))
                println("MEDIA: BYOM answer applied")
            }
            is SignalingMessage.BYOMIce -> byom?.addIce(message.candidate)
            is SignalingMessage.ClientDisconnected -> {
                share?.close()
                byom?.close()
                share = null
                byom = null
            }
            else -> Unit
        }
    }

    /** Asks to control the client's screen over the share's "remote-input" channel. */
    fun requestScreenControl() = sendControl(ScreenControlMessage.Request)

    /** A touch at ([x], [y]), fractions of the client's screen: down then up, i.e. a tap. */
    fun sendScreenControlTap(x: Float, y: Float) {
        sendControl(ScreenControlMessage.Input(RemoteInputEvent.PointerDown(0, x, y)))
        sendControl(ScreenControlMessage.Input(RemoteInputEvent.PointerUp(0, x, y)))
    }

    /** Offers this host's camera (a moving picture) to the last client, BYOM style. */
    suspend fun startByom() {
        val peer = lastPeer
        if (peer == null) {
            println("MEDIA: No client for BYOM")
            return
        }
        byom?.close()
        val session = Session("byom", peer, isByom = true)
        byom = session
        val init = RTCRtpTransceiverInit().apply {
            direction = RTCRtpTransceiverDirection.SEND_ONLY
            streamIds = listOf("standin-camera")
        }
        session.pc.addTransceiver(movingPicture().track, init)
        val offer = session.createOffer()
        session.setLocal(offer)
        session.sendDescription(SignalingMessage.BYOMOffer(SessionDescriptionData(SdpType.Offer, offer.sdp)))
    }

    suspend fun stopByom() {
        byom?.close()
        byom = null
        lastPeer?.send(SignalingMessage.StopBYOM)
    }

    private suspend fun answerOffer(peer: StandInPeer, offer: SessionDescriptionData) {
        share?.close()
        val reverse = reverseApproved
        reverseApproved = false
        val session = Session(if (reverse) "reverse" else "share", peer, isByom = false)
        share = session
        session.setRemote(RTCSessionDescription(RTCSdpType.OFFER, offer.sdp))
        // The client's reverse offer receives video only; the picture goes on that transceiver.
        if (reverse) session.pc.addTrack(movingPicture().track, listOf("standin-screen"))
        val answer = session.createAnswer()
        session.setLocal(answer)
        session.sendDescription(SignalingMessage.Answer(SessionDescriptionData(SdpType.Answer, answer.sdp)))
        pendingShareIce.filter(session::owns).forEach(session::addIce)
        pendingShareIce.clear()
    }

    private fun sendControl(message: ScreenControlMessage) {
        val channel = share?.channel
        if (channel == null || channel.state != RTCDataChannelState.OPEN) {
            println("MEDIA: No open remote-input channel for ${message::class.simpleName}")
            return
        }
        val bytes = shareXJson.encodeToString(ScreenControlMessage.serializer(), message).encodeToByteArray()
        channel.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), true))
        println("MEDIA: -> control $message")
    }

    private fun onChannelMessage(bytes: ByteArray) {
        val text = bytes.decodeToString()
        val control = runCatching { shareXJson.decodeFromString(ScreenControlMessage.serializer(), text) }.getOrNull()
        if (control != null) {
            println("MEDIA: <- control $control")
            controlMessages += control
            return
        }
        val input = runCatching { shareXJson.decodeFromString(RemoteInputEvent.serializer(), text) }.getOrNull()
        if (input != null) {
            println("MEDIA: <- input $input")
            inputEvents += input
        } else {
            println("MEDIA: <- channel data: $text")
        }
    }

    private fun movingPicture(): MovingPicture =
        picture ?: MovingPicture(factory).also { picture = it }

    private fun acceptCameraClients(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: return
            Thread({
                socket.use {
                    val input = DataInputStream(it.getInputStream().buffered())
                    val header = ByteArray(16)
                    runCatching {
                        while (true) {
                            input.readFully(header)
                            val fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
                            val magic = String(header, 0, 4)
                            if (magic != "BYVC") {
                                println("MEDIA: Camera stream out of step (magic '$magic'), closing")
                                return@Thread
                            }
                            val width = fields.getInt(4)
                            val height = fields.getInt(8)
                            input.skipNBytes(fields.getInt(12).toLong())
                            val n = cameraFrames.incrementAndGet()
                            if (n == 1L || n % 100L == 0L) println("MEDIA: Camera frame #$n ${width}x$height")
                        }
                    }.onFailure { error -> if (error !is EOFException) println("MEDIA: Camera stream ended: ${error.message}") }
                }
            }, "standin-camera-client").apply { isDaemon = true; start() }
        }
    }

    /** One peer connection to the client: the share (forward or reverse) or the BYOM camera. */
    private inner class Session(val name: String, val peer: StandInPeer, isByom: Boolean) {
        @Volatile
        var remoteSet = false
        private val pendingIce = CopyOnWriteArrayList<IceCandidateData>()
        private val outgoingIce = mutableListOf<SignalingMessage>()
        private var described = false

        val pc: RTCPeerConnection = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                val data = IceCandidateData(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp)
                val message = if (isByom) SignalingMessage.BYOMIce(data) else SignalingMessage.Ice(data)
                // Candidates follow the description they belong to, never overtake it.
                synchronized(outgoingIce) {
                    if (!described) {
                        outgoingIce += message
                        return
                    }
                }
                scope.launch { runCatching { peer.send(message) } }
            }

            override fun onTrack(transceiver: RTCRtpTransceiver) {
                val track = transceiver.receiver.track
                if (track is VideoTrack) {
                    println("MEDIA: [$name] receiving the client's video")
                    track.addSink(frameCounter)
                }
            }

            override fun onConnectionChange(state: dev.onvoid.webrtc.RTCPeerConnectionState) {
                println("MEDIA: [$name] connection $state")
            }
        })

        /** The negotiated "remote-input" channel, as the client makes it (id 100). */
        val channel: RTCDataChannel? = if (isByom) null else pc.createDataChannel(
            "remote-input",
            RTCDataChannelInit().apply {
                negotiated = true
                id = 100
            },
        ).also { channel ->
            channel.registerObserver(object : RTCDataChannelObserver {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit
                override fun onStateChange() = println("MEDIA: [$name] remote-input ${channel.state}")
                override fun onMessage(buffer: RTCDataChannelBuffer) {
                    val bytes = ByteArray(buffer.data.remaining())
                    buffer.data.get(bytes)
                    onChannelMessage(bytes)
                }
            })
        }

        suspend fun createOffer(): RTCSessionDescription = suspendCancellableCoroutine { cont ->
            pc.createOffer(RTCOfferOptions(), descriptionObserver(cont))
        }

        suspend fun createAnswer(): RTCSessionDescription = suspendCancellableCoroutine { cont ->
            pc.createAnswer(RTCAnswerOptions(), descriptionObserver(cont))
        }

        suspend fun setLocal(description: RTCSessionDescription) = suspendCancellableCoroutine { cont ->
            pc.setLocalDescription(description, setObserver(cont))
        }

        /** The remote description's ICE user fragment, once it is set. */
        @Volatile
        private var remoteUfrag: String? = null

        /** Whether [candidate] was gathered for this session's remote description. */
        fun owns(candidate: IceCandidateData): Boolean {
            val ufrag = Regex(" ufrag (\\S+)").find(candidate.candidate)?.groupValues?.get(1)
            return ufrag == null || ufrag == remoteUfrag
        }

        suspend fun setRemote(description: RTCSessionDescription) {
            remoteUfrag = Regex("a=ice-ufrag:(\\S+)").find(description.sdp)?.groupValues?.get(1)
            suspendCancellableCoroutine { cont -> pc.setRemoteDescription(description, setObserver(cont)) }
            remoteSet = true
            pendingIce.forEach(::addIce)
            pendingIce.clear()
        }

        /** Sends [description] (offer or answer), then the candidates gathered so far. */
        suspend fun sendDescription(description: SignalingMessage) {
            peer.send(description)
            val held = synchronized(outgoingIce) {
                described = true
                outgoingIce.toList().also { outgoingIce.clear() }
            }
            held.forEach { runCatching { peer.send(it) } }
        }

        fun addIce(candidate: IceCandidateData) {
            if (!remoteSet) {
                pendingIce += candidate
                return
            }
            runCatching { pc.addIceCandidate(RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)) }
                .onFailure { println("MEDIA: [$name] ICE candidate refused: ${it.message}") }
        }

        fun close() {
            runCatching { channel?.unregisterObserver() }
            runCatching { channel?.close() }
            runCatching { pc.close() }
            println("MEDIA: [$name] closed")
        }

        private fun descriptionObserver(cont: kotlinx.coroutines.CancellableContinuation<RTCSessionDescription>) =
            object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)
                override fun onFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
            }

        private fun setObserver(cont: kotlinx.coroutines.CancellableContinuation<Unit>) =
            object : SetSessionDescriptionObserver {
                override fun onSuccess() = cont.resume(Unit)
                override fun onFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
            }
    }

    /** Counts the client's video frames. */
    private val frameCounter = object : VideoTrackSink {
        override fun onVideoFrame(frame: VideoFrame) {
            val n = framesReceived.incrementAndGet()
            if (n == 1L || n % 100L == 0L) println("MEDIA: Video frame #$n ${frame.buffer.width}x${frame.buffer.height}")
            frame.release()
        }
    }

    /** A 320x240 picture whose diagonal bands move, pushed at 15 frames a second. */
    private class MovingPicture(factory: PeerConnectionFactory) {
        private val source = CustomVideoSource()
        val track: VideoTrack = factory.createVideoTrack("standin-picture", source)
        @Volatile
        private var running = true

        private val pusher = Thread({
            var tick = 0
            while (running) {
                val buffer = NativeI420Buffer.allocate(WIDTH, HEIGHT)
                val y = buffer.dataY
                for (row in 0 until HEIGHT) for (col in 0 until WIDTH) {
                    y.put(row * buffer.strideY + col, ((row + col + tick * 4) and 0xFF).toByte())
                }
                fill(buffer.dataU, buffer.strideU * HEIGHT / 2)
                fill(buffer.dataV, buffer.strideV * HEIGHT / 2)
                val frame = VideoFrame(buffer, System.nanoTime())
                runCatching { source.pushFrame(frame) }
                frame.release()
                tick++
                Thread.sleep(1000L / 15)
            }
        }, "standin-picture").apply { isDaemon = true; start() }

        fun stop() {
            running = false
            pusher.join(1_000)
            runCatching { track.dispose() }
            runCatching { source.dispose() }
        }

        private fun fill(plane: ByteBuffer, size: Int) {
            for (i in 0 until size) plane.put(i, 128.toByte())
        }

        private companion object {
            const val WIDTH = 320
            const val HEIGHT = 240
        }
    }

    companion object {
        /** Where BYOMVideoSink sends the camera frames. */
        const val CAMERA_PORT = 8899
    }
}

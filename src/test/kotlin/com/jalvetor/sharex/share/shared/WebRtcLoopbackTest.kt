package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.util.concurrent.atomic.AtomicInteger
import org.junit.jupiter.api.Timeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * Real webrtc-java peer connections made by [DesktopWebRtcEngine], joined on loopback with host
 * candidates only. Screen capture needs an X display (Xvfb in CI).
 */
@Timeout(90)
class WebRtcLoopbackTest {

    @Test
    fun answererReceivesTheScreenCaptureTrackAndItsFrames() = withEngines { sender, receiver, ice ->
        val track = checkNotNull(sender.startScreenCapture())
        val offerer = sender.createPeerConnection(IceServerConfigDefaults.configured)
        // The track is added before the offer, so the offer carries a video m-line for the
        // answerer to receive.
        offerer.addLocalVideoTrack(track)
        val answerer = receiver.createPeerConnection(IceServerConfigDefaults.configured)

        negotiate(offerer, answerer, ice)

        val remote = answerer.remoteVideoTracks.first()
        val frames = AtomicInteger()
        val tenFrames = CompletableDeferred<String>()
        remote.addSink(object : VideoTrackSink {
            override fun onVideoFrame(frame: VideoFrame) {
                // Completes once, on the tenth frame, with that frame's width x height.
                if (frames.incrementAndGet() == 10) tenFrames.complete("${frame.buffer.width}x${frame.buffer.height}")
                // Every frame is released, counted or not, so its native buffer is returned.
                frame.release()
            }
        })
        println("TEST: 10 frames received, last ${tenFrames.await()}")
        offerer.close()
        answerer.close()
    }

    @Test
    fun remoteInputChannelCarriesMessagesBothWays() = withEngines { left, right, ice ->
        // As when the client shares nothing: the channel is made before the offer, so the offer
        // carries the SCTP m-line, and the answering side makes its end with the same label.
        val offerer = left.createPeerConnection(IceServerConfigDefaults.configured)
        val answerer = right.createPeerConnection(IceServerConfigDefaults.configured)
        val offererChannel = offerer.createDataChannel("remote-input")
        val answererChannel = answerer.createDataChannel("remote-input")

        negotiate(offerer, answerer, ice)
        // Both ends are awaited open before anything is sent.
        offererChannel.isOpen.first { it }
        answererChannel.isOpen.first { it }

        // Subscribed undispatched before the send, so the reply cannot arrive before the collector
        // exists.
        val atAnswerer = async(start = CoroutineStart.UNDISPATCHED) { answererChannel.incoming.first() }
        offererChannel.send("tap".encodeToByteArray())
        assertEquals("tap", atAnswerer.await().decodeToString())
        val atOfferer = async(start = CoroutineStart.UNDISPATCHED) { offererChannel.incoming.first() }
        answererChannel.send("ack".encodeToByteArray())
        assertEquals("ack", atOfferer.await().decodeToString())
        offerer.close()
        answerer.close()
    }

    @Test
    fun nativeDescriptionTypesMapToTheSignalledType() {
        // A provisional answer must be signalled as an answer, never as an offer.
        assertEquals(SdpType.Answer, RTCSessionDescription(RTCSdpType.PR_ANSWER, "v=0").toData().type)
        assertEquals(SdpType.Answer, RTCSessionDescription(RTCSdpType.ANSWER, "v=0").toData().type)
        assertEquals(SdpType.Offer, RTCSessionDescription(RTCSdpType.OFFER, "v=0").toData().type)
        assertEquals(RTCSdpType.ANSWER, SessionDescriptionData(SdpType.Answer, "v=0").toNative().sdpType)
        assertEquals(RTCSdpType.OFFER, SessionDescriptionData(SdpType.Offer, "v=0").toNative().sdpType)
    }

    /** Offer/answer through the peer connections, then relays each side's ICE candidates. */
    private suspend fun CoroutineScope.negotiate(offerer: WebRtcPeerConnection, answerer: WebRtcPeerConnection, ice: Job) {
        // UNLIMITED so the collectors never suspend while candidates wait for both descriptions to
        // be set.
        val toAnswerer = Channel<IceCandidateData>(Channel.UNLIMITED)
        val toOfferer = Channel<IceCandidateData>(Channel.UNLIMITED)
        // Subscribed before setLocalDescription starts gathering; the flows don't replay.
        launch(ice, CoroutineStart.UNDISPATCHED) { offerer.iceCandidates.collect { toAnswerer.send(it) } }
        launch(ice, CoroutineStart.UNDISPATCHED) { answerer.iceCandidates.collect { toOfferer.send(it) } }
        val offer = offerer.createOffer()
        assertEquals(SdpType.Offer, offer.type)
        offerer.setLocalDescription(offer)
        answerer.setRemoteDescription(offer)
        val answer = answerer.createAnswer()
        assertEquals(SdpType.Answer, answer.type)
        answerer.setLocalDescription(answer)
        offerer.setRemoteDescription(answer)
        // Candidates are applied only once both descriptions are set, as the controller buffers them.
        launch(ice) { for (c in toAnswerer) answerer.addIceCandidate(c) }
        launch(ice) { for (c in toOfferer) offerer.addIceCandidate(c) }
    }

    /** Two engines (one per side), released after [block]; the whole run is bounded. */
    private fun withEngines(block: suspend CoroutineScope.(DesktopWebRtcEngine, DesktopWebRtcEngine, Job) -> Unit) {
        val a = DesktopWebRtcEngine()
        val b = DesktopWebRtcEngine()
        // A parent outside runBlocking's children, so block can return while ICE relaying still
        // runs. The relaying is cancelled in finally.
        val ice = Job()
        try {
            // 60 s bounds the run inside the class's 90 s timeout, leaving time to release the
            // engines.
            runBlocking { withTimeout(60_000) { block(a, b, ice) } }
        } finally {
            ice.cancel()
            // Released only after the ICE job is cancelled, so no candidate is added to a released
            // peer.
            a.release()
            b.release()
        }
    }
}

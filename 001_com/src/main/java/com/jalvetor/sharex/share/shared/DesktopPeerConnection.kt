/*
 * Wraps one native WebRTC peer connection for the desktop JVM side. It turns the callback-based
 * offer, answer and description calls into suspend functions, and it exposes the observer's ICE
 * candidates, remote tracks and connection-loss events as flows. Once a local video track is
 * added, a coroutine polls outbound stats every 2 s, reads them by reflection and publishes
 * EncoderStats. The same poll feeds the bandwidth estimate, codec identity and QP into several
 * scale floors and fps caps. Each floor or cap change re-runs setEncoderConfiguration with the
 * last config, which takes the largest scale and the smallest fps of all active limits. A
 * receive-only offer seeds placeholder RECV_ONLY transceivers and starts a separate inbound-stats
 * logger, and close cancels both pollers, releases the sinks and placeholders, and closes the
 * native connection under the shared lock.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCRtpSender
import dev.onvoid.webrtc.RTCRtpTransceiverDirection
import dev.onvoid.webrtc.RTCRtpTransceiverInit
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCStatsReport
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * JVM/Desktop WebRTC peer connection wrapper. Each instance is one WebRTC
 * session; only this class's own media state is cleaned up on [close].
 */
internal class DesktopPeerConnection(
    private val scope: CoroutineScope,
    private val peerConnection: RTCPeerConnection,
    private val observer: DesktopPeerObserver,
    private val factory: PeerConnectionFactory,
    private val minScaleResolutionDownBy: Double,
    /** Held around sender/transceiver mutations and the native close. */
    private val audioPushMutationLock: Any,
    private val directByomAudioPlayout: Boolean = false,
    /** Raw capture width for the send-scale decisions (0 if unknown). */
    private val captureWidth: () -> Int = { 0 },
    /** Fired once when [close] tears this session down, so its owner can unregister. */
    private val onClosed: (DesktopPeerConnection) -> Unit = {},
) : WebRtcPeerConnection {

    // Read-only views over the observer's shared flows, so collectors get whatever the observer
    // emits; this class only exposes them.
    override val iceCandidates: Flow<IceCandidateData> = observer.iceCandidates.asSharedFlow()
    override val remoteVideoTracks: Flow<VideoTrack> = observer.remoteTracks.asSharedFlow()
    override val connectionLost: Flow<String> = observer.connectionLost.asSharedFlow()

    // Backs the placeholder receive-only video track; it is set only after one of the provisioning
    // paths in ensureVideoRecvTransceiverIfNeeded succeeds, and close disposes it.
    private var recvOnlyPlaceholderSource: CustomVideoSource? = null

    /** Floor on the send scale from the interactive-quality setting. */
    @Volatile
    private var interactiveScaleFloor = 1.0

    /** Last host encoder config, kept so floor changes can re-apply it to the sender. */
    @Volatile
    private var lastEncoderConfig: EncoderConfiguration? = null

    /** Floor for software codecs on wide captures (sends at most 1778 px wide), or 1.0. */
    @Volatile
    private var softwareCodecScaleFloor = 1.0

    /** Same floor while the still-screen width gate is lifted (at most 2016 px wide), or 1.0. */
    @Volatile
    private var stillSoftwareCodecScaleFloor = 1.0

    // Tracks whether a still screen may use the wider software-codec width;
    // effectiveCodecScaleFloor switches on its lifted flag, and updateStillWidthGate and
    // onContentMotion drive it.
    private val stillWidthGate = StillScreenWidthGate()

    // Previous logged outbound snapshot; logOutboundVideo measures its rates against it and
    // replaces it at most once per TX_STATS_LOG_INTERVAL_MS.
    private var lastTxVideo: TxVideoSnapshot? = null

    // Weak-path send sizing from this session's own bandwidth estimate.
    private val weakPathSizer = WeakPathSizer()

    // Set from outside through setReducedScaleFloor; 1.0 means no reduction, and any value above
    // 1.0 enters the targetScale maximum and counts as constrained for the still-width gate.
    @Volatile
    private var reducedScaleFloor = 1.0

    // Bitrate the measured path can carry (see updateBweFollowBitrate).
    @Volatile
    private var bweFollowBitrate: Long = 0L
    // Wall-clock time of the last re-apply caused by the estimate, so updateBweFollowBitrate
    // re-applies at most once per BWE_FOLLOW_MIN_INTERVAL_MS.
    private var lastBweFollowApplyAt: Long = 0L

    // Max bitrate most recently written into the encoding by setEncoderConfiguration;
    // updateBweFollowBitrate compares new targets with it to skip small drifts.
    @Volatile
    private var appliedMaxBitrate: Long = 0L

    // Host-mandated fps cap.
    @Volatile
    private var hostReducedFramerate: Int? = null

    // Framerate cap while the screen is still.
    @Volatile
    private var idleFramerateCap: Int? = null

    // Placeholder video track of the receive-only offer, kept only so close can dispose it.
    private var recvOnlyPlaceholderTrack: VideoTrack? = null
    // Placeholder audio track of the receive-only offer, kept only so close can dispose it.
    private var recvOnlyPlaceholderAudioTrack: AudioTrack? = null

    // Set by addLocalVideoTrack; while it is null, setEncoderConfiguration and replaceVideoTrack
    // return early. close clears it before the locked native close so pending encoder updates see
    // the change.
    private var videoSender: RTCRtpSender? = null
    // Set by addLocalAudioTrack; applyAudioBitrateCap does nothing until it exists.
    private var audioSender: RTCRtpSender? = null
    // Compared with each new cap so the sender is rewritten only when the cap actually changes.
    private var appliedAudioMaxBitrate = 0 // bps; 0 = not applied yet

    // Holds the latest parsed stats; each poll's getStats callback replaces it, and it starts as
    // EncoderStats.empty.
    private val _encoderStats = MutableStateFlow(EncoderStats.empty)
    override val encoderStats: StateFlow<EncoderStats> = _encoderStats.asStateFlow()

    // Outbound stats poller started by addLocalVideoTrack and cancelled by close.
    private var statsPollingJob: Job? = null
    // Time of the previous outbound poll, used with lastBytesSent to turn the bytesSent counter
    // into bits per second.
    private var lastStatsTimestamp = 0L
    // While this is still 0, parseStatsReport reports a current bitrate of 0, so the first poll
    // never yields a rate.
    private var lastBytesSent = 0L
    // One-shot flag so the report's method list is printed at most once per connection when no
    // stats container can be found.
    private var loggedStatsApiShape = false
    // One-shot flag so the failure to read a stat's members is printed at most once per
    // connection.
    private var loggedStatsParseFailure = false

    // Inbound (receive) stats for the video we decode from the remote, polled
    // independently of the outbound stats.
    private var inboundStatsJob: Job? = null
    // Previous inbound sample; logInboundVideo derives its per-window rates from the difference to
    // it.
    private var lastInboundVideo: InboundVideoSnapshot? = null
    // One-shot flag for the log line printed while no video inbound-rtp stat exists yet.
    private var loggedInboundShape = false
    // Fed one set of inbound counters per inbound poll; whenever its line call returns a value,
    // that value is forwarded to ReceiveDiagnostics.
    private val reverseRxWindow = ReverseCastRxWindow(getPlatformName())

    // Encoder-overrun cursor; deltas are computed across polls.
    private var overrunPoll: Triple<Long, Long, Long>? = null // framesEncoded, qpSum, keyFrames

    // Wall-clock time of overrunPoll; checkEncoderOverrun divides the frame delta by the gap to
    // this time to get fps.
    private var overrunPollAt = 0L

    /**
     * True from a restore back to full size until the encoder output settles
     * (average QP at or below 22) or 45 s pass; encoder-overrun shrinks are
     * skipped meanwhile.
     */
    @Volatile
    var restoreSettling = false

    // Start of the current settling period, checked against RESTORE_SETTLE_MAX_MS in
    // checkEncoderOverrun.
    private var restoreSettlingSince = 0L

    // The fps cap last applied to the sender.
    private var appliedFramerateCap = weakPathSizer.framerateCap

    // Stores the floor and re-applies the last config only when the value changes. If no config
    // was applied yet, the floor waits for the first setEncoderConfiguration call.
    suspend fun setInteractiveScaleFloor(floor: Double) {
        if (interactiveScaleFloor == floor) return
        interactiveScaleFloor = floor
        lastEncoderConfig?.let { setEncoderConfiguration(it) }
    }

    // Uses the still-screen floor while the gate is lifted. For example, a 3840 px software-codec
    // capture gets a still floor of 3840 / 2016 ≈ 1.90, so about 2016 px are sent.
    private val effectiveCodecScaleFloor: Double
        get() = if (stillWidthGate.lifted) stillSoftwareCodecScaleFloor else softwareCodecScaleFloor

    // Above 1.0 this also cancels the preset's own down-scale in setEncoderConfiguration.
    private val weakPathScaleFloor: Double get() = weakPathSizer.floor

    // Same pattern as setInteractiveScaleFloor: it is a no-op on an unchanged value, and otherwise
    // the last config is re-applied so the new floor enters targetScale.
    suspend fun setReducedScaleFloor(floor: Double) {
        if (reducedScaleFloor == floor) return
        reducedScaleFloor = floor
        lastEncoderConfig?.let { setEncoderConfiguration(it) }
    }

    // null removes the host cap; a number enters both the targetFramerate minimum and
    // getSendFramerateCap.
    suspend fun setHostReducedFramerate(fps: Int?) {
        if (hostReducedFramerate == fps) return
        hostReducedFramerate = fps
        lastEncoderConfig?.let { setEncoderConfiguration(it) }
    }

    // Returns early unless the sizer holds a floor above 1.0 or an encoder-overrun hold. When
    // onStillScreen returns a value, restoreSettling is raised so checkEncoderOverrun does not
    // shrink again until QP settles or the time limit passes.
    suspend fun restoreAfterMotionSettled() {
        if (weakPathSizer.floor <= 1.0 && !weakPathSizer.encoderOverrunHold) return
        weakPathSizer.onStillScreen()?.let {
            restoreSettling = true
            restoreSettlingSince = System.currentTimeMillis()
            println(
                "WEBRTC_ENGINE: motion settled after a weak-path shrink (estimate " +
                    "${weakPathSizer.lastEstimateBps / 1000}kbps), back to full size"
            )
        }
        // Synced here so that a later applyFramerateCapChange compares against the cap this
        // re-apply installs and does not log it again.
        appliedFramerateCap = weakPathSizer.framerateCap
        lastEncoderConfig?.let { setEncoderConfiguration(it) }
    }

    /**
     * Sets the still-screen framerate cap (null while content moves). Motion after a still
     * screen re-arms the software-codec width only when [contentWake] is set.
     */
    suspend fun setIdleFramerate(fps: Int?, contentWake: Boolean = false) {
        // Repeated calls with the same cap do nothing, so neither transition below can fire twice.
        if (idleFramerateCap == fps) return
        // A move back to null counts as resuming only when contentWake is set; without it the idle
        // cap still clears, but the width gate and the sizer's motion handling are left alone.
        val resuming = idleFramerateCap != null && fps == null && contentWake
        // Only null to a value counts as going still. For example, null→5 is going still, 5→10 is
        // neither transition, and 5→null with contentWake is resuming.
        val goingStill = idleFramerateCap == null && fps != null
        idleFramerateCap = fps
        // onContentMotion returns true only when the gate was lifted and has now dropped back.
        if (resuming && stillWidthGate.onContentMotion(System.currentTimeMillis())) {
            println("WEBRTC_ENGINE: motion after a still screen, back to the 1778px software-codec width")
        }
        // Going still gives the sizer the chance to restore full size, with the same settling flag
        // as restoreAfterMotionSettled.
        if (goingStill) {
            weakPathSizer.onStillScreen()?.let {
                restoreSettling = true
                restoreSettlingSince = System.currentTimeMillis()
                println(
                    "WEBRTC_ENGINE: still screen after a weak-path shrink (estimate " +
                        "${weakPathSizer.lastEstimateBps / 1000}kbps), back to full size"
                )
            }
        }
        // Synced before onMotionResumed runs, so applyFramerateCapChange compares against the cap
        // after the still-screen handling.
        appliedFramerateCap = weakPathSizer.framerateCap
        if (resuming) {
            // Passes the capture width at this moment; a non-null result is the new floor chosen
            // for motion on a weak path.
            weakPathSizer.onMotionResumed(captureWidth())?.let { floor ->
                println(
                    "WEBRTC_ENGINE: motion after a still screen on a weak path " +
                        "(estimate ${weakPathSizer.lastEstimateBps / 1000}kbps), send " +
                        "scale floor ${String.format("%.2f", floor)}"
                )
            }
        }
        // Re-applied whichever branch ran, so the new idle cap, and with it the preset-scale rule,
        // takes effect.
        lastEncoderConfig?.let { setEncoderConfiguration(it) }
    }

    /** Outbound video (framesEncoded, bytesSent, keyFramesEncoded), or null when not available. */
    suspend fun sampleSendCounters(): Triple<Long, Long, Long>? = runCatching {
        // Bridges the getStats callback into the coroutine. The result is null when the call
        // throws, when parsing fails, or when no video outbound-rtp supplied both framesEncoded
        // and bytesSent.
        suspendCoroutine<Triple<Long, Long, Long>?> { cont ->
            peerConnection.getStats { report ->
                val counters = runCatching {
                    // -1 marks a counter not seen yet. keyFrames defaults to 0 because its absence
                    // alone does not make the sample unusable.
                    var frames = -1L
                    var bytes = -1L
                    var keyFrames = 0L
                    for (obj in extractStatsObjects(report)) {
                        if (extractStatType(obj) != "outbound-rtp") continue
                        val members = extractStatMembers(obj) ?: continue
                        // Falls back to mediaType for stats objects that carry the media kind
                        // under that name.
                        val kind = memberValue(members, "kind")?.toString()
                            ?: memberValue(members, "mediaType")?.toString()
                        if (kind == "video") {
                            memberValue(members, "framesEncoded")?.toString()?.toLongOrNull()?.let { frames = it }
                            memberValue(members, "bytesSent")?.toString()?.toLongOrNull()?.let { bytes = it }
                            // Parsed through Double so decimal text such as "12.0" still converts.
                            memberValue(members, "keyFramesEncoded")?.toString()?.toDoubleOrNull()
                                ?.let { keyFrames = it.toLong() }
                        }
                    }
                    // If several video outbound-rtp objects are present, the last one read
                    // supplies each counter.
                    if (frames >= 0L && bytes >= 0L) Triple(frames, bytes, keyFrames) else null
                }.getOrNull()
                cont.resume(counters)
            }
        }
    }.getOrNull()

    /** Caps the audio bitrate at 32 kbps while the path estimate is below 1.2 Mbps, else 64 kbps. */
    private fun applyAudioBitrateCap() {
        // Runs on every weak-path update and when the audio track is added. Without an audio
        // sender there is nothing to cap.
        val sender = audioSender ?: return
        val estimate = weakPathSizer.lastEstimateBps
        // An estimate of 0, meaning no measurement, lies outside 1 until AUDIO_WEAK_PATH_BELOW_BPS
        // and so gets the full AUDIO_MAX_BPS. Only a positive estimate below that bound gets
        // AUDIO_WEAK_PATH_MAX_BPS.
        val cap = if (estimate in 1 until AUDIO_WEAK_PATH_BELOW_BPS) AUDIO_WEAK_PATH_MAX_BPS else AUDIO_MAX_BPS
        // Skips the native parameter write on every poll where the cap is unchanged.
        if (cap == appliedAudioMaxBitrate) return
        try {
            val params = sender.parameters
            // Returns without recording the cap, so the next estimate update tries again.
            if (params.encodings.isEmpty()) return
            params.encodings[0].maxBitrate = cap
            sender.setParameters(params)
            // Recorded only after setParameters succeeds, so a failed write is retried on the next
            // update.
            appliedAudioMaxBitrate = cap
            println("WEBRTC_ENGINE: audio max bitrate -> ${cap / 1000}kbps (estimate ${estimate / 1000}kbps)")
        } catch (t: Throwable) {
            println("WEBRTC_ENGINE: ⚠️ audio bitrate cap failed: ${t.message}")
        }
    }

    // The callback resumes the coroutine with the converted description, or with an
    // IllegalStateException carrying the native error.
    override suspend fun createOffer(): SessionDescriptionData = suspendCoroutine { cont ->
        println("WEBRTC_ENGINE: Creating offer...")

        // If this host will receive only, seed a RECV_ONLY transceiver so the
        // offer advertises a receive-capable video m-line.
        ensureVideoRecvTransceiverIfNeeded()

        // Default offer options; the m-lines come from whatever senders and transceivers exist,
        // including any placeholders seeded just above.
        val options = RTCOfferOptions()
        peerConnection.createOffer(options, object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                cont.resume(description.toData())
            }

            override fun onFailure(error: String) {
                cont.resumeWithException(IllegalStateException("createOffer failed: $error"))
            }
        })
    }

    // Acts only when nothing local has been added, meaning no senders and no transceivers. A host
    // that added tracks, or a later createOffer after seeding, skips this.
    private fun ensureVideoRecvTransceiverIfNeeded() {
        if (peerConnection.senders.isNotEmpty()) {
            return
        }
        if (peerConnection.transceivers.isNotEmpty()) {
            return
        }

        // The source and track are created before either provisioning path so both paths can
        // attach the same pair.
        val source = CustomVideoSource()
        // The nanoTime suffix gives each call a distinct track id.
        val track = factory.createVideoTrack("recv-only-${System.nanoTime()}", source)

        try {
            val init = RTCRtpTransceiverInit().apply {
                direction = RTCRtpTransceiverDirection.RECV_ONLY
            }
            // The fields are assigned only after the transceiver is added, so they always describe
            // something attached to the connection.
            peerConnection.addTransceiver(track, init)
            recvOnlyPlaceholderSource = source
            recvOnlyPlaceholderTrack = track
            println("WEBRTC_ENGINE: Added RECV_ONLY video transceiver for receive-only offer (placeholder track)")
            addRecvOnlyAudioTransceiver()
            // Inbound logging starts only for receive-only sessions; startInboundVideoStats itself
            // refuses to start a second job.
            startInboundVideoStats()
        } catch (error: Throwable) {
            // The fallback attaches the placeholder through addTrack instead of addTransceiver.
            println("WEBRTC_ENGINE: addTransceiver fallback needed: ${error.message}")
            try {
                // Attach the placeholder as a sender, then force the transceiver
                // direction down to RECV_ONLY.
                peerConnection.addTrack(track, listOf("recv-only-stream"))
                // There were no transceivers before this call, so the first one is the one
                // addTrack just created.
                peerConnection.transceivers.firstOrNull()?.direction = RTCRtpTransceiverDirection.RECV_ONLY
                recvOnlyPlaceholderSource = source
                recvOnlyPlaceholderTrack = track
                println("WEBRTC_ENGINE: Added placeholder track and forced RECV_ONLY direction for receive-only offer")
                addRecvOnlyAudioTransceiver()
                startInboundVideoStats()
            } catch (fallbackError: Throwable) {
                // With both paths failed, the fields are cleared and createOffer continues without
                // a receive video m-line.
                println("WEBRTC_ENGINE: Failed to provision receive-only video m-line: ${fallbackError.message}")
                recvOnlyPlaceholderTrack = null
                recvOnlyPlaceholderSource = null
            }
        }
    }

    /**
     * Adds a RECV_ONLY audio transceiver to the offer so the host can send its
     * audio to this receive-only peer.
     */
    private fun addRecvOnlyAudioTransceiver() {
        // Called only after a video placeholder was attached, so the audio m-line is added only
        // for receive-only offers.
        try {
            val audioTrack = factory.createAudioTrack(
                "recv-only-audio-${System.nanoTime()}",
                CustomAudioSource()
            )
            val audioInit = RTCRtpTransceiverInit().apply {
                direction = RTCRtpTransceiverDirection.RECV_ONLY
            }
            peerConnection.addTransceiver(audioTrack, audioInit)
            recvOnlyPlaceholderAudioTrack = audioTrack
            println("WEBRTC_ENGINE: Added RECV_ONLY audio transceiver so the host can send its audio")
        } catch (e: Throwable) {
            // Non-fatal: the offer simply goes out without the audio m-line.
            println("WEBRTC_ENGINE: ⚠️ Could not add RECV_ONLY audio transceiver: ${e.message}")
        }
    }

    // Mirrors createOffer without seeding placeholders; failures surface as IllegalStateException
    // with the native message.
    override suspend fun createAnswer(): SessionDescriptionData = suspendCoroutine { cont ->
        val options = RTCAnswerOptions()
        peerConnection.createAnswer(options, object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) {
                cont.resume(description.toData())
            }

            override fun onFailure(error: String) {
                cont.resumeWithException(IllegalStateException("createAnswer failed: $error"))
            }
        })
    }

    // Suspends until the native observer reports. A failure is rethrown as IllegalStateException,
    // so callers must order offer, local and remote descriptions themselves.
    override suspend fun setLocalDescription(description: SessionDescriptionData) {
        suspendCoroutine<Unit> { cont ->
            peerConnection.setLocalDescription(description.toNative(), object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String) {
                    cont.resumeWithException(IllegalStateException("setLocalDescription failed: $error"))
                }
            })
        }
    }

    // Same bridging as setLocalDescription, for the remote side.
    override suspend fun setRemoteDescription(description: SessionDescriptionData) {
        suspendCoroutine<Unit> { cont ->
            peerConnection.setRemoteDescription(description.toNative(), object : SetSessionDescriptionObserver {
                override fun onSuccess() {
                    cont.resume(Unit)
                }

                override fun onFailure(error: String) {
                    cont.resumeWithException(IllegalStateException("setRemoteDescription failed: $error"))
                }
            })
        }
    }

    // Does not suspend; it hands the converted candidate straight to the native connection.
    override suspend fun addIceCandidate(candidate: IceCandidateData) {
        peerConnection.addIceCandidate(candidate.toNative())
    }

    /**
     * Swap what the already-negotiated video sender transmits, without SDP
     * renegotiation. Returns false when there is no video sender or the swap fails.
     */
    fun replaceVideoTrack(track: VideoTrack): Boolean {
        // Requires that addLocalVideoTrack ran first, since only that sets videoSender.
        val sender = videoSender ?: run {
            println("WEBRTC_ENGINE: ⚠️ no video sender on this peer connection to swap capture onto")
            return false
        }
        return try {
            sender.replaceTrack(track)
            true
        } catch (t: Throwable) {
            println("WEBRTC_ENGINE: ❌ replaceTrack failed: ${t.message}")
            false
        }
    }

    override fun addLocalVideoTrack(track: VideoTrack) {
        println("WEBRTC_ENGINE: Adding local video track to peer connection")

        // The returned sender is what setEncoderConfiguration configures and what parseStatsReport
        // reads the applied max bitrate from.
        videoSender = peerConnection.addTrack(track, listOf(LOCAL_MEDIA_STREAM_ID))
        println("WEBRTC_ENGINE: ✅ Track added successfully")

        // Wait briefly so libwebrtc has populated RTCRtpSender parameters
        // before we attempt setEncoderConfiguration().
        scope.launch {
            // setEncoderConfiguration polls for encodings anyway; this short delay only makes that
            // poll less likely to be needed.
            delay(100)
            // The preset scale is raised to at least minScaleResolutionDownBy. For example, preset
            // 1.0 with a minimum of 1.5 starts at 1.5.
            setEncoderConfiguration(DESKTOP_INITIAL_ENCODER_CONFIG.copy(
                scaleResolutionDownBy = maxOf(
                    DESKTOP_INITIAL_ENCODER_CONFIG.scaleResolutionDownBy,
                    minScaleResolutionDownBy,
                ),
            ))
        }

        // Outbound stats polling is tied to having a video sender; calling this again restarts the
        // poller.
        startStatsMonitoring()
    }

    override fun addLocalAudioTrack(track: AudioTrack) {
        println("WEBRTC_ENGINE: Adding local audio track to peer connection")
        try {
            // Taken under the same lock as the native close and encoder parameter writes, so
            // adding the sender does not interleave with them.
            synchronized(audioPushMutationLock) {
                audioSender = peerConnection.addTrack(track, listOf(LOCAL_AUDIO_STREAM_ID))
            }
            println("WEBRTC_ENGINE: ✅ Audio track added successfully")
            // Applies a cap right away from whatever estimate the sizer currently holds.
            applyAudioBitrateCap()
        } catch (e: Exception) {
            println("WEBRTC_ENGINE: ❌ Failed to add audio track: ${e.message}")
        }
    }

    // Looks up the transceiver by mid and returns false when none matches. Otherwise it swaps in
    // the speaker track and sets SEND_ONLY under the shared lock; any exception also yields false.
    override fun attachByomSpeakerTrack(track: AudioTrack, mid: String): Boolean {
        return try {
            val transceiver = peerConnection.transceivers.find { it.mid == mid }
            if (transceiver == null) {
                println("BYOM_SPEAKER: ⚠️ no transceiver with mid=$mid — panel audio unavailable")
                return false
            }
            synchronized(audioPushMutationLock) {
                transceiver.sender.replaceTrack(track)
                transceiver.direction = RTCRtpTransceiverDirection.SEND_ONLY
            }
            println("BYOM_SPEAKER: ✅ speaker track attached to mid=$mid (sendonly)")
            true
        } catch (e: Exception) {
            println("BYOM_SPEAKER: ❌ could not attach speaker track to mid=$mid: ${e.message}")
            false
        }
    }

    // Every floor, cap and estimate change ends here. It waits for encodings, combines config and
    // state into bitrate, fps and scale, writes encoding 0, and stores config for later
    // re-applies.
    override suspend fun setEncoderConfiguration(config: EncoderConfiguration) {
        val sender = videoSender
        if (sender == null) {
            println("WEBRTC_ENGINE: ⚠️ No video sender available for encoder configuration")
            return
        }

        try {
            var params = sender.parameters
            var waitedMs = 0L

            // Encodings may not be populated yet; poll for up to 5 s.
            while (params.encodings.isEmpty() && waitedMs < ENCODER_CONFIG_MAX_WAIT_MS) {
                delay(ENCODER_CONFIG_RETRY_INTERVAL_MS)
                waitedMs += ENCODER_CONFIG_RETRY_INTERVAL_MS
                params = sender.parameters
            }

            if (waitedMs > 0L && params.encodings.isNotEmpty()) {
                println("WEBRTC_ENGINE: RTP encodings became available after ${waitedMs}ms")
            }

            // Returning here leaves lastEncoderConfig unchanged, so later re-applies still use the
            // previous config or none.
            if (params.encodings.isEmpty()) {
                println("WEBRTC_ENGINE: ⚠️ No encodings available in RTP parameters after ${waitedMs}ms")
                return
            }

            // The smallest of the config fps, the capture target, the idle cap, the weak-path cap
            // and the host cap; null caps become Int.MAX_VALUE and do not bind. For example,
            // config 60 with idle cap 5 gives at most 5.
            val targetFramerate = config.maxFramerate.coerceAtMost(DESKTOP_TARGET_CAPTURE_FPS)
                .coerceAtMost(idleFramerateCap ?: Int.MAX_VALUE)
                .coerceAtMost(weakPathSizer.framerateCap)
                .coerceAtMost(hostReducedFramerate ?: Int.MAX_VALUE)
            lastEncoderConfig = config // retained so floor changes can re-apply it

            // The preset's own down-scale only applies while no weak-path grip and no idle cap is active.
            val presetScale = if (!(weakPathScaleFloor > 1.0) && idleFramerateCap == null) {
                config.scaleResolutionDownBy
            } else 1.0
            // The largest scale wins. For example, preset 1.0 × codec floor 1.90 with a reduced
            // floor of 1.25 and the rest 1.0 gives 1.90; the codec floor multiplies the preset
            // rather than competing with it.
            val targetScale = maxOf(
                presetScale * effectiveCodecScaleFloor,
                minScaleResolutionDownBy,
                interactiveScaleFloor,
                weakPathScaleFloor,
                reducedScaleFloor,
            )
            // The estimate only raises the cap. For example, config 2 Mbps with a follow value of
            // 4.25 Mbps gives 4.25 Mbps, and a follow value of 0 keeps 2 Mbps.
            val targetBitrate = maxOf(config.maxBitrate, bweFollowBitrate)
            // Recorded before the write so updateBweFollowBitrate's drift check compares against
            // this target.
            appliedMaxBitrate = targetBitrate

            val encoding = params.encodings[0]
            // Encoding fields take Int and Double, so the Long bitrate and Int fps are converted
            // here.
            encoding.maxBitrate = targetBitrate.toInt()
            encoding.maxFramerate = targetFramerate.toDouble()
            encoding.scaleResolutionDownBy = targetScale

            // close() clears videoSender and then closes the connection under this lock, so a
            // sender dropped while this call waited is left alone.
            synchronized(audioPushMutationLock) {
                // An identity check: if close or anything else swapped the sender field while this
                // call was suspended, the stale sender is not written.
                if (videoSender !== sender) return
                sender.setParameters(params)
            }
            println(
                "WEBRTC_ENGINE: ✅ Encoder config updated: " +
                    "${targetBitrate / 1000}kbps, ${targetFramerate}fps, scale=${String.format("%.2f", targetScale)}",
            )
        } catch (e: Exception) {
            println("WEBRTC_ENGINE: ❌ Failed to set encoder config: ${e.message}")
        }
    }

    // Starts only one job. The first sample comes one interval in, and failures are logged without
    // ending the loop, which runs until close cancels it.
    private fun startInboundVideoStats() {
        if (inboundStatsJob != null) return
        inboundStatsJob = scope.launch {
            delay(INBOUND_STATS_INTERVAL_MS)
            while (isActive) {
                runCatching {
                    // getStats returns before the report arrives, so each tick's parsing happens
                    // later in the native callback.
                    peerConnection.getStats { report ->
                        runCatching {
                            logInboundVideo(report)
                        }.onFailure {
                            println("WEBRTC_RX_VIDEO: stats parse failed: $it")
                        }
                    }
                }.onFailure {
                    println("WEBRTC_RX_VIDEO: stats failed: ${it.message}")
                }
                delay(INBOUND_STATS_INTERVAL_MS)
            }
        }
    }

    // Makes one pass that picks the video inbound-rtp stat, maps codec ids to MIME types and takes
    // the RTT from the nominated candidate pair. It then feeds reverseRxWindow and logs rates
    // against the previous sample.
    private fun logInboundVideo(report: RTCStatsReport) {
        val objects = extractStatsObjects(report)
        // The codec lookup happens after the loop because codec stats may come before or after the
        // inbound-rtp stat.
        val codecMimeById = LinkedHashMap<String, String>()
        var inbound: Map<*, *>? = null
        var rttMs = -1.0
        for (obj in objects) {
            val type = extractStatType(obj) ?: continue
            val members = extractStatMembers(obj) ?: continue
            when (type) {
                "inbound-rtp" -> {
                    val kind = memberValue(members, "kind")?.toString()
                        ?: memberValue(members, "mediaType")?.toString()
                    // With several video inbound-rtp stats, the last one read is used.
                    if (kind == "video") inbound = members
                }
                "codec" -> {
                    // Codec stats without a readable id cannot be matched and are skipped.
                    val id = invokeNoArg(obj, "getId")?.toString() ?: continue
                    memberValue(members, "mimeType")?.toString()?.let { codecMimeById[id] = it }
                }
                "candidate-pair" -> {
                    // RTT is reported in seconds; 0.045 becomes 45 ms. It stays -1 when no
                    // nominated pair reports it.
                    if (memberValue(members, "nominated")?.toString() == "true") {
                        memberValue(members, "currentRoundTripTime")?.toString()?.toDoubleOrNull()
                            ?.let { rttMs = it * 1000 }
                    }
                }
            }
        }

        val m = inbound
        // With no inbound video yet, the stat types are logged once, and lastInboundVideo stays
        // unset so rates start from the first real sample.
        if (m == null) {
            if (!loggedInboundShape) {
                loggedInboundShape = true
                println(
                    "WEBRTC_RX_VIDEO: no video inbound-rtp yet; stat types=" +
                        objects.mapNotNull { extractStatType(it) }.distinct()
                )
            }
            return
        }

        val now = System.currentTimeMillis()
        val codecMime = memberValue(m, "codecId")?.toString()?.let { codecMimeById[it] }
        // Every sample goes to the window, even the first; what it returns, if anything, is
        // forwarded to ReceiveDiagnostics.
        reverseRxWindow.line(
            now,
            InboundVideoCounters(
                codecMime,
                memberValue(m, "decoderImplementation")?.toString(),
                longOf(m, "frameWidth"),
                longOf(m, "frameHeight"),
                longOf(m, "framesReceived"),
                longOf(m, "framesDecoded"),
                longOf(m, "framesDropped"),
                longOf(m, "bytesReceived"),
                longOf(m, "packetsLost"),
                longOf(m, "nackCount"),
                longOf(m, "pliCount"),
                longOf(m, "freezeCount"),
                dblOf(m, "totalFreezesDuration"),
                dblOf(m, "totalDecodeTime"),
                dblOf(m, "totalProcessingDelay"),
                dblOf(m, "jitterBufferDelay"),
                dblOf(m, "jitterBufferTargetDelay"),
                longOf(m, "jitterBufferEmittedCount"),
                rttMs,
            ),
        )?.let { ReceiveDiagnostics.forward(it) }

        // Holds only the cumulative counters needed for the rates below.
        val snap = InboundVideoSnapshot(
            now,
            longOf(m, "framesReceived"),
            longOf(m, "framesDecoded"),
            longOf(m, "framesDropped"),
            longOf(m, "bytesReceived"),
            dblOf(m, "totalDecodeTime"),
            dblOf(m, "jitterBufferDelay"),
            longOf(m, "jitterBufferEmittedCount"),
        )
        val prev = lastInboundVideo
        lastInboundVideo = snap
        // The first sample only seeds the baseline.
        if (prev == null) return

        // The 1 ms floor prevents division by zero. For example, 2000 ms becomes 2.0 s.
        val secs = (now - prev.atMs).coerceAtLeast(1) / 1000.0
        val decodedDelta = snap.framesDecoded - prev.framesDecoded
        val emittedDelta = snap.jitterBufferEmitted - prev.jitterBufferEmitted
        // Average decode time per frame in the window. For example, 0.5 s of extra decode time
        // over 50 frames gives 10 ms.
        val decodeMs = if (decodedDelta > 0L) {
            (snap.totalDecodeTime - prev.totalDecodeTime) * 1000 / decodedDelta
        } else 0.0
        // Average jitter-buffer delay per frame emitted in the window, computed the same way as
        // decodeMs.
        val jitterMs = if (emittedDelta > 0L) {
            (snap.jitterBufferDelay - prev.jitterBufferDelay) * 1000 / emittedDelta
        } else 0.0
        val codec = memberValue(m, "codecId")?.toString()?.let { codecMimeById[it] } ?: "?"
        // The raw member value is used here, unlike the codec, which needs the id-to-MIME lookup.
        val decoder = memberValue(m, "decoderImplementation") ?: "?"
        println(
            "WEBRTC_RX_VIDEO: codec=$codec decoder=$decoder " +
                "size=${longOf(m, "frameWidth")}x${longOf(m, "frameHeight")} " +
                "recvFps=${"%.1f".format((snap.framesReceived - prev.framesReceived) / secs)} " +
                "decodedFps=${"%.1f".format(decodedDelta / secs)} " +
                "dropped=${snap.framesDropped - prev.framesDropped} " +
                "bitrate=${"%.0f".format((snap.bytesReceived - prev.bytesReceived) * 8 / secs / 1000)}kbps " +
                "decodeMs=${"%.1f".format(decodeMs)} jitterBufferMs=${"%.0f".format(jitterMs)} " +
                "keyFrames=${longOf(m, "keyFramesDecoded")} pli=${longOf(m, "pliCount")} " +
                "nack=${longOf(m, "nackCount")} lost=${longOf(m, "packetsLost")} " +
                "freezes=${longOf(m, "freezeCount")}",
        )
    }

    // Cancels any earlier poller first, so repeated calls keep a single job.
    private fun startStatsMonitoring() {
        // Restart the poller if one is already running.
        statsPollingJob?.cancel()
        statsPollingJob = scope.launch {
            // The first tick comes after 1 s to give the sender time to start.
            delay(1000) // First tick after 1s
            while (isActive) {
                try {
                    collectAndEmitStats()
                } catch (e: Exception) {
                    println("WEBRTC_ENGINE: Stats collection error: ${e.message}")
                }
                // Errors in a tick are logged and polling continues on the 2 s cadence.
                delay(2000) // Subsequent ticks every 2s
            }
        }
        println("WEBRTC_ENGINE: 📊 Stats monitoring started")
    }

    // getStats returns before the report arrives. parseStatsReport runs in the native callback and
    // its result replaces the stats flow value there.
    private fun collectAndEmitStats() {
        try {
            peerConnection.getStats { report ->
                _encoderStats.value = parseStatsReport(report)
            }
        } catch (e: Exception) {
            println("WEBRTC_ENGINE: Stats collection failed: ${e.message}")
        }
    }

    // Makes one pass where each field keeps its earlier value when a key is missing or unparsable,
    // so the last readable value wins. It then derives the send bitrate, logs, and runs the floor
    // and cap updates in a fixed order.
    private fun parseStatsReport(report: RTCStatsReport): EncoderStats {
        var frameRate = 0.0
        var sourceFrameRate = 0.0
        var framesSent = 0L
        var framesEncoded = 0L
        var frameWidth = 0
        var frameHeight = 0
        var packetsSent = 0L
        var packetsLost = 0L
        var bytesSent = 0L
        var totalEncodeTime = 0.0
        var qualityLimitationReason: String? = null
        var sourceWidth = 0
        var sourceHeight = 0
        var availableOutgoingBitrate = 0L
        var codecId: String? = null
        var encoderImplementation: String? = null
        var keyFramesEncoded = 0L
        var qpSum = 0L
        var pliCount = 0L
        var nackCount = 0L
        var totalPacketSendDelay = 0.0
        var encoderTargetBitrate = 0L
        val codecMimeById = LinkedHashMap<String, String>()

        // The try is per object, so one malformed stat is skipped without losing the rest of the
        // report.
        for (statsObj in extractStatsObjects(report)) {
            try {
                val statType = extractStatType(statsObj) ?: continue
                val members = extractStatMembers(statsObj) ?: continue
                // Kind is read once per object; only outbound-rtp, remote-inbound-rtp and
                // media-source filter on it.
                val kind = (memberValue(members, "kind") ?: memberValue(members, "mediaType"))?.toString()
                when (statType) {
                    "outbound-rtp" -> {
                        if (kind != "video") continue
                        bytesSent = memberValue(members, "bytesSent")?.toString()?.toLongOrNull() ?: bytesSent
                        packetsSent = memberValue(members, "packetsSent")?.toString()?.toLongOrNull() ?: packetsSent
                        framesSent = memberValue(members, "framesSent")?.toString()?.toLongOrNull() ?: framesSent
                        framesEncoded = memberValue(members, "framesEncoded")?.toString()?.toLongOrNull() ?: framesEncoded
                        frameWidth = memberValue(members, "frameWidth")?.toString()?.toIntOrNull() ?: frameWidth
                        frameHeight = memberValue(members, "frameHeight")?.toString()?.toIntOrNull() ?: frameHeight
                        frameRate = memberValue(members, "framesPerSecond")?.toString()?.toDoubleOrNull() ?: frameRate
                        totalEncodeTime = memberValue(members, "totalEncodeTime")?.toString()?.toDoubleOrNull() ?: totalEncodeTime
                        qualityLimitationReason = memberValue(members, "qualityLimitationReason")?.toString() ?: qualityLimitationReason
                        codecId = memberValue(members, "codecId")?.toString() ?: codecId
                        encoderImplementation = memberValue(members, "encoderImplementation")?.toString() ?: encoderImplementation
                        keyFramesEncoded = parseStatsLong(members, "keyFramesEncoded") ?: keyFramesEncoded
                        qpSum = parseStatsLong(members, "qpSum") ?: qpSum
                        pliCount = parseStatsLong(members, "pliCount") ?: pliCount
                        nackCount = parseStatsLong(members, "nackCount") ?: nackCount
                        totalPacketSendDelay = memberValue(members, "totalPacketSendDelay")?.toString()?.toDoubleOrNull() ?: totalPacketSendDelay
                        encoderTargetBitrate = parseStatsLong(members, "targetBitrate") ?: encoderTargetBitrate
                    }
                    "remote-inbound-rtp" -> {
                        if (kind != "video") continue
                        packetsLost = memberValue(members, "packetsLost")?.toString()?.toLongOrNull() ?: packetsLost
                    }
                    "media-source" -> {
                        if (kind != "video") continue
                        sourceFrameRate = memberValue(members, "framesPerSecond")?.toString()?.toDoubleOrNull() ?: sourceFrameRate
                        sourceWidth = parseStatsLong(members, "width")?.toInt() ?: sourceWidth
                        sourceHeight = parseStatsLong(members, "height")?.toInt() ?: sourceHeight
                    }
                    "codec" -> {
                        val id = invokeNoArg(statsObj, "getId")?.toString()
                        val mime = memberValue(members, "mimeType")?.toString()
                        if (id != null && mime != null) codecMimeById[id] = mime
                    }
                    "candidate-pair" -> {
                        // Bandwidth estimate from the nominated candidate pair.
                        val nominated = memberValue(members, "nominated")?.toString() == "true"
                        val outgoing = parseStatsLong(members, "availableOutgoingBitrate") ?: 0L
                        // Only a nominated pair with a positive estimate counts. Otherwise the
                        // estimate stays 0, which the audio cap, the sizer inputs and the bitrate
                        // follow treat as no measurement.
                        if (nominated && outgoing > 0L) availableOutgoingBitrate = outgoing
                    }
                }
            } catch (_: Exception) { }
        }

        val now = System.currentTimeMillis()
        // Example: 500,000 more bytes over 2.0 s gives 2,000,000 bps. On the first poll
        // lastBytesSent is 0, so the huge time delta is never used.
        val timeDelta = (now - lastStatsTimestamp) / 1000.0
        val currentBitrate = if (timeDelta > 0 && lastBytesSent > 0) {
            ((bytesSent - lastBytesSent) * 8 / timeDelta).toLong()
        } else 0L
        lastStatsTimestamp = now
        lastBytesSent = bytesSent

        // Read the configured max bitrate from the sender's current RTCRtpParameters.
        val targetBitrate = videoSender?.parameters?.encodings?.firstOrNull()?.maxBitrate?.toLong() ?: 0L

        val codec = codecId?.let { codecMimeById[it] }
        logOutboundVideo(
            TxVideoSnapshot(
                now, framesEncoded, framesSent, bytesSent, totalEncodeTime,
                keyFramesEncoded, qpSum, packetsSent, totalPacketSendDelay,
            ),
            codec, encoderImplementation, sourceWidth, sourceHeight, sourceFrameRate,
            frameWidth, frameHeight, targetBitrate, encoderTargetBitrate, availableOutgoingBitrate,
            qualityLimitationReason, pliCount, nackCount, packetsLost,
        )
        // Runs first so that updateStillWidthGate, later in this poll, sees the freshly computed
        // software floor. Each of these steps may launch its own re-apply, so one poll can trigger
        // several.
        updateSoftwareCodecScaleFloor(codec, encoderImplementation, captureWidth())
        // The capture width is read again on each use, so it reflects the capture at that moment.
        updateWeakPathScaleFloor(availableOutgoingBitrate, captureWidth(), now, currentBitrate)
        checkEncoderOverrun(now, framesEncoded, qpSum, keyFramesEncoded, sourceFrameRate, frameWidth)
        updateStillWidthGate(availableOutgoingBitrate, now)
        updateBweFollowBitrate(availableOutgoingBitrate)

        return EncoderStats(
            now,
            currentBitrate,
            targetBitrate,
            frameRate,
            sourceFrameRate,
            framesSent,
            framesEncoded,
            frameWidth,
            frameHeight,
            packetsSent,
            packetsLost,
            bytesSent,
            totalEncodeTime,
            qualityLimitationReason,
            availableOutgoingBitrate,
            sourceWidth,
            sourceHeight,
        )
    }

    /**
     * Logs the WEBRTC_TX_VIDEO line: what this peer is sending, as rates over
     * the window since the previous logged snapshot (at most every 4 s).
     */
    private fun logOutboundVideo(
        snap: TxVideoSnapshot,
        codec: String?,
        encoderImplementation: String?,
        sourceWidth: Int,
        sourceHeight: Int,
        sourceFrameRate: Double,
        frameWidth: Int,
        frameHeight: Int,
        targetBitrate: Long,
        encoderTargetBitrate: Long,
        availableOutgoingBitrate: Long,
        qualityLimitationReason: String?,
        pliCount: Long,
        nackCount: Long,
        packetsLost: Long,
    ) {
        // With no encoded frames, nothing is logged and the stored snapshot is left as it was.
        if (snap.framesEncoded <= 0L) return // encoder idle; nothing sent
        val prev = lastTxVideo
        // Returning without storing keeps the old snapshot, so each logged window spans at least
        // the interval.
        if (prev != null && snap.atMs - prev.atMs < TX_STATS_LOG_INTERVAL_MS) return
        lastTxVideo = snap
        // A falling frame counter means the counters restarted; the new snapshot becomes the
        // baseline and the next window yields rates.
        if (prev == null || snap.framesEncoded < prev.framesEncoded) return // need a rate

        // Same 1 ms floor as the inbound path, guarding the divisions below.
        val secs = (snap.atMs - prev.atMs).coerceAtLeast(1) / 1000.0
        val encodedDelta = snap.framesEncoded - prev.framesEncoded
        val encodeMs = if (encodedDelta > 0) {
            (snap.totalEncodeTime - prev.totalEncodeTime) * 1000 / encodedDelta
        } else 0.0
        // Mean quantizer over the window, from the qpSum delta.
        val avgQp = if (encodedDelta > 0) {
            (snap.qpSum - prev.qpSum).toDouble() / encodedDelta
        } else 0.0
        val packetsDelta = snap.packetsSent - prev.packetsSent
        // Average send delay per packet in the window, in ms; it is 0 when no packets went out.
        val sendDelayMs = if (packetsDelta > 0) {
            (snap.totalPacketSendDelay - prev.totalPacketSendDelay) * 1000 / packetsDelta
        } else 0.0

        // Clamped at 0 so a counter that goes backwards prints 0 instead of a negative rate. For
        // example, 1,000,000 bytes over 4 s gives 2000 kbps.
        val bitrateKbps = (snap.bytesSent - prev.bytesSent).coerceAtLeast(0) * 8 / secs / 1000
        // Average encoded size per frame in kilobytes, from the same byte delta.
        val kbPerFrame = if (encodedDelta > 0) {
            (snap.bytesSent - prev.bytesSent).coerceAtLeast(0) / 1000.0 / encodedDelta
        } else 0.0
        // Frames produced by the encoder per second, compared in the log line with frames actually
        // sent.
        val encoderFps = encodedDelta / secs
        val sendFps = (snap.framesSent - prev.framesSent) / secs
        println(
            "WEBRTC_TX_VIDEO: codec=${codec ?: "?"} encoder=${encoderImplementation ?: "?"} " +
                "source=${sourceWidth}x${sourceHeight}@${"%.1f".format(sourceFrameRate)} " +
                "encoded=${frameWidth}x$frameHeight@${"%.1f".format(encoderFps)} " +
                "sentFps=${"%.1f".format(sendFps)} " +
                "bitrate=${"%.0f".format(bitrateKbps)}kbps cap=${targetBitrate / 1000}kbps " +
                "encTarget=${encoderTargetBitrate / 1000}kbps bwe=${availableOutgoingBitrate / 1000}kbps " +
                "kbPerFrame=${"%.1f".format(kbPerFrame)} " +
                "avgQp=${"%.1f".format(avgQp)} " +
                "encodeMs=${"%.1f".format(encodeMs)} sendDelayMs=${"%.0f".format(sendDelayMs)} " +
                "keyFrames=+${snap.keyFramesEncoded - prev.keyFramesEncoded} " +
                "limitation=${qualityLimitationReason ?: "?"} " +
                "codecFloor=${"%.2f".format(effectiveCodecScaleFloor)} " +
                "pli=$pliCount nack=$nackCount lost=$packetsLost",
        )
    }

    /**
     * Compares encoder output across polls; a window without key frames whose QP
     * and fps show the encoder overrunning feeds [WeakPathSizer.onEncodedWindow].
     */
    private fun checkEncoderOverrun(
        now: Long,
        framesEncoded: Long,
        qpSum: Long,
        keyFramesEncoded: Long,
        sourceFrameRate: Double,
        frameWidth: Int,
    ) {
        // The cursor moves on every poll before any check, so each window covers exactly one poll
        // gap.
        val prev = overrunPoll
        val prevAt = overrunPollAt
        overrunPoll = Triple(framesEncoded, qpSum, keyFramesEncoded)
        overrunPollAt = now
        // Skips the first poll, windows with no new frames, and a clock that did not advance,
        // which also keeps the divisions below nonzero.
        if (prev == null || framesEncoded <= prev.first || now <= prevAt) return
        // Windows that contain a key frame are not judged.
        if (keyFramesEncoded != prev.third) return
        val frames = framesEncoded - prev.first
        // Example: a qpSum rise of 1800 over 60 frames gives an average QP of 30.
        val avgQp = (qpSum - prev.second).toDouble() / frames
        if (restoreSettling) {
            // Settling ends at an average QP of RESTORE_SETTLED_QP or lower, or after
            // RESTORE_SETTLE_MAX_MS. Until then no window is passed to the sizer.
            if (avgQp <= RESTORE_SETTLED_QP || now - restoreSettlingSince >= RESTORE_SETTLE_MAX_MS) {
                restoreSettling = false
            }
            return
        }
        // Example: 60 frames over 2000 ms gives 30 fps.
        val fps = frames * 1000.0 / (now - prevAt)
        // An active idle cap makes the expected rate 0. Otherwise it is the source rate capped by
        // the weak-path fps cap, so a 60 fps source under a 30 fps cap expects 30.
        val expectedFps = if (idleFramerateCap != null) 0.0
        else minOf(sourceFrameRate, weakPathSizer.framerateCap.toDouble())
        // A returned floor means the sizer shrank the send size; null leaves only a possible
        // fps-cap change to apply.
        val floor = weakPathSizer.onEncodedWindow(avgQp, fps, expectedFps, frameWidth, captureWidth())
        if (floor == null) {
            applyFramerateCapChange("encoder overrun, QP ${"%.0f".format(avgQp)}, ${"%.1f".format(fps)}fps")
            return
        }
        // Synced because the shrink below re-applies the config with the sizer's current cap.
        appliedFramerateCap = weakPathSizer.framerateCap
        println(
            "WEBRTC_ENGINE: encoder overrun (QP ${"%.0f".format(avgQp)}, ${"%.1f".format(fps)} of " +
                "${"%.0f".format(sourceFrameRate)}fps), send scale floor ${"%.2f".format(floor)}",
        )
        lastEncoderConfig?.let { config ->
            scope.launch { setEncoderConfiguration(config) }
        }
    }

    /** The lower of the weak-path fps cap and the host-requested fps cap. */
    fun getSendFramerateCap(): Int {
        // The idle cap and the config fps are not included. For example, a weak-path cap of 30
        // with a host cap of 15 gives 15, and a null host cap gives 30.
        val weak = weakPathSizer.framerateCap
        val host = hostReducedFramerate ?: Int.MAX_VALUE
        return minOf(weak, host)
    }

    /** Re-applies the encoder config when the weak-path fps cap changed; true if it did. */
    private fun applyFramerateCapChange(reason: String): Boolean {
        // Compares against the cap last recorded by any path, so a change that an earlier re-apply
        // already installed is not applied twice.
        val cap = weakPathSizer.framerateCap
        if (cap == appliedFramerateCap) return false
        appliedFramerateCap = cap
        println(
            "WEBRTC_ENGINE: send fps cap -> $cap ($reason, estimate " +
                "${weakPathSizer.lastEstimateBps / 1000}kbps)",
        )
        lastEncoderConfig?.let { config ->
            scope.launch { setEncoderConfiguration(config) }
        }
        return true
    }

    /**
     * Recompute the weak-path send sizer from this session's bandwidth estimate,
     * then re-apply the encoder config when the floor steps.
     */
    private fun updateWeakPathScaleFloor(estimateBps: Long, inputWidth: Int, now: Long, sentBps: Long) {
        // The floor before the update, kept only to label the log line.
        val previous = weakPathSizer.floor
        // A zero send rate, as on the first poll, is passed as -1 so the sizer can tell it apart
        // from a measured rate.
        val floor = weakPathSizer.update(estimateBps, inputWidth, now, if (sentBps > 0L) sentBps else -1L)
        applyAudioBitrateCap() // the same estimate decides the audio bitrate
        if (floor == null) {
            applyFramerateCapChange("path")
            return
        }
        appliedFramerateCap = weakPathSizer.framerateCap
        // Example: going from 2.0 to 1.5 reads path improving, reaching 1.0 reads path recovered,
        // and rising to 2.5 reads weak path.
        val label = when {
            floor <= 1.0 -> "path recovered"
            floor < previous -> "path improving"
            else -> "weak path"
        }
        println(
            "WEBRTC_ENGINE: $label (estimate ${estimateBps / 1000}kbps), " +
                "send scale floor ${String.format("%.2f", floor)} " +
                "(capture width $inputWidth)",
        )
        lastEncoderConfig?.let { config ->
            scope.launch { setEncoderConfiguration(config) }
        }
    }

    /**
     * Follows 85% of the bandwidth estimate (at most 8 Mbps) as the max bitrate;
     * re-applies only when the target drifts by a quarter of the applied value,
     * at most once per 15 s.
     */
    private fun updateBweFollowBitrate(estimateBps: Long) {
        // Without an estimate the earlier follow value stays and nothing is re-applied.
        if (estimateBps <= 0) return
        // Example: a 5,000,000 bps estimate times BWE_FOLLOW_SHARE, taken as 0.85, gives
        // 4,250,000, which is under BWE_FOLLOW_MAX_BPS.
        val follow = (estimateBps * BWE_FOLLOW_SHARE).toLong().coerceAtMost(BWE_FOLLOW_MAX_BPS)
        bweFollowBitrate = follow
        // Before any config exists, only the follow value is stored; the first
        // setEncoderConfiguration picks it up.
        val config = lastEncoderConfig ?: return
        val target = maxOf(config.maxBitrate, follow)
        val applied = appliedMaxBitrate
        // Example: applied 4,000,000 gives a threshold of 1,000,000, so a target of 4,250,000 is
        // skipped while 5,100,000 goes through.
        if (applied > 0 && kotlin.math.abs(target - applied) < applied / 4) return
        val now = System.currentTimeMillis()
        if (now - lastBweFollowApplyAt < BWE_FOLLOW_MIN_INTERVAL_MS) return // <=1 re-anchor per 15 s
        lastBweFollowApplyAt = now
        scope.launch { setEncoderConfiguration(config) }
    }

    /**
     * Still-screen send-width gate for the software-codec floor (see
     * [stillSoftwareCodecScaleFloor]). Only runs while a software floor exists
     * or the gate is lifted.
     */
    private fun updateStillWidthGate(estimateBps: Long, now: Long) {
        // Runs only while a software floor exists or the gate is still lifted, so it can always
        // drop back.
        if (softwareCodecScaleFloor <= 1.0 && !stillWidthGate.lifted) return
        // Any active floor, overrun hold, host fps cap or interactive floor counts as constrained.
        val constrained = weakPathScaleFloor > 1.0 || weakPathSizer.encoderOverrunHold ||
            reducedScaleFloor > 1.0 || hostReducedFramerate != null ||
            interactiveScaleFloor > 1.0
        // The gate returns true when it lifts, false when it drops and null when nothing changed;
        // only a change re-applies the config.
        val toggled = stillWidthGate.update(
            estimateBps,
            now,
            idleFramerateCap != null,
            constrained,
        )
        if (toggled != null) {
            val reason = if (toggled) {
                "still screen on a healthy path (estimate ${estimateBps / 1000}kbps), sending 2016px wide"
            } else {
                "still-screen width dropped (estimate ${estimateBps / 1000}kbps, " +
                    "constrained=$constrained), back to 1778px"
            }
            println("WEBRTC_ENGINE: $reason")
            lastEncoderConfig?.let { config ->
                scope.launch { setEncoderConfiguration(config) }
            }
        }
    }

    /** Drops back from the still-screen width as soon as content moves. */
    fun onContentMotion() {
        // Returns early unless the gate was lifted and has just dropped, so frequent motion calls
        // cost nothing while it is down.
        if (!stillWidthGate.onContentMotion(System.currentTimeMillis())) return
        println("WEBRTC_ENGINE: content motion, back to the 1778px software-codec width")
        lastEncoderConfig?.let { config ->
            scope.launch { setEncoderConfiguration(config) }
        }
    }

    // Recomputes the normal and still-screen software floors from the codec stat and capture
    // width, and re-applies the config only when the normal floor changes.
    private fun updateSoftwareCodecScaleFloor(
        codec: String?,
        encoderImplementation: String?,
        inputWidth: Int,
    ) {
        // With an unknown codec or capture width, both floors keep their earlier values.
        if (codec == null || inputWidth <= 0) {
            return
        }

        // Software when either the wire codec or the encoder implementation says so.
        val software = codec.substringAfter('/').uppercase() in SOFTWARE_VIDEO_CODECS ||
            SOFTWARE_ENCODER_NAMES.any { encoderImplementation?.contains(it, ignoreCase = true) == true }

        // Scales down just enough to reach SOFTWARE_CODEC_MAX_SEND_WIDTH; captures at or below
        // that width, or hardware encoders, get 1.0.
        val floor = if (software && inputWidth > SOFTWARE_CODEC_MAX_SEND_WIDTH) inputWidth.toDouble() / SOFTWARE_CODEC_MAX_SEND_WIDTH else 1.0
        // Recomputed on every call even when the normal floor is unchanged. For example, a 3840 px
        // software capture gives 1.905, and 1920 px gives 1.0.
        stillSoftwareCodecScaleFloor = if (software && inputWidth > 2016) inputWidth.toDouble() / 2016 else 1.0
        // Only a change in the normal floor logs and re-applies; a still-floor change takes effect
        // at the next re-apply.
        if (floor == softwareCodecScaleFloor) {
            return
        }
        softwareCodecScaleFloor = floor
        println(
            "WEBRTC_ENGINE: $codec (${encoderImplementation ?: "?"}) " +
                "send scale floor ${String.format("%.2f", floor)} " +
                "(capture width $inputWidth)",
        )
        val config = lastEncoderConfig ?: return
        scope.launch {
            setEncoderConfiguration(config)
        }
    }

    // Reads the report's stats by reflection, trying the known accessor names.
    private fun extractStatsObjects(report: RTCStatsReport): List<Any> {
        // Tries the accessor methods, then the fields; the first that yields a non-empty container
        // wins. An empty report also ends in the fallback, which logs the report's methods once
        // and returns an empty list.
        val methodCandidates = listOf("getStatsMap", "getStats", "stats")
        for (methodName in methodCandidates) {
            val value = invokeNoArg(report, methodName) ?: continue
            val list = statsContainerToList(value)
            if (list.isNotEmpty()) {
                return list
            }
        }

        val fieldCandidates = listOf("statsMap", "stats")
        for (fieldName in fieldCandidates) {
            val value = readFieldValue(report, fieldName) ?: continue
            val list = statsContainerToList(value)
            if (list.isNotEmpty()) {
                return list
            }
        }

        if (!loggedStatsApiShape) {
            loggedStatsApiShape = true
            val methods = report.javaClass.methods.map { it.name }.distinct().sorted()
            println("WEBRTC_ENGINE: Stats API shape: methods=$methods")
        }
        return emptyList()
    }

    // Maps contribute their values, since stats reports are keyed by id; null entries are dropped,
    // and any other type yields nothing.
    private fun statsContainerToList(container: Any): List<Any> {
        return when (container) {
            is Map<*, *> -> container.values.filterNotNull()
            is Collection<*> -> container.filterNotNull()
            is Array<*> -> container.filterNotNull()
            else -> emptyList()
        }
    }

    private fun extractStatType(statObj: Any): String? {
        // Prefers the getter and falls back to a field named type; with neither, the stat is
        // skipped by callers.
        val raw = invokeNoArg(statObj, "getType")?.toString()
            ?: readFieldValue(statObj, "type")?.toString()
            ?: return null
        // Normalizes enum-style names, so "OUTBOUND_RTP" becomes "outbound-rtp" and matches the
        // string cases used above.
        return raw.lowercase().replace('_', '-')
    }

    // Tries getMembers, getMembersMap, getAttributes and then a members field, returning the first
    // result that is a Map.
    private fun extractStatMembers(statObj: Any): Map<*, *>? {
        val fromMethod = invokeNoArg(statObj, "getMembers")
            ?: invokeNoArg(statObj, "getMembersMap")
        if (fromMethod is Map<*, *>) {
            return fromMethod
        }

        val fromAttributes = invokeNoArg(statObj, "getAttributes")
        if (fromAttributes is Map<*, *>) {
            return fromAttributes
        }

        val fromField = readFieldValue(statObj, "members")
        if (fromField is Map<*, *>) {
            return fromField
        }

        if (!loggedStatsParseFailure) {
            loggedStatsParseFailure = true
            val methods = statObj.javaClass.methods.map { it.name }.distinct().sorted()
            println("WEBRTC_ENGINE: Unable to read stat members. methods=$methods")
        }
        return null
    }

    private fun invokeNoArg(target: Any, methodName: String): Any? {
        return runCatching {
            // Class.methods lists only public methods, including inherited ones, and the first
            // zero-argument match is invoked.
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 0
            } ?: return null
            // Any reflection failure becomes null through runCatching, as does a method that
            // returns null.
            method.invoke(target)
        }.getOrNull()
    }

    private fun readFieldValue(target: Any, fieldName: String): Any? {
        return runCatching {
            // declaredFields covers only fields declared on the object's own class, not its
            // superclasses.
            val field = target.javaClass.declaredFields.firstOrNull {
                it.name == fieldName
            } ?: return null
            // If the field cannot be made accessible, the exception is caught and the result is
            // null.
            field.isAccessible = true
            field.get(target)
        }.getOrNull()
    }

    private fun memberValue(members: Map<*, *>, key: String): Any? {
        // A direct lookup first; a key present with a null value returns null without the slower
        // scan.
        if (members.containsKey(key)) {
            return members[key]
        }
        // Matches by the key's string form, so non-String keys still match the names used here.
        return members.entries.firstOrNull { entry ->
            entry.key?.toString() == key
        }?.value
    }

    /** Enables or disables every inbound audio track. */
    override fun setRemoteAudioEnabled(enabled: Boolean) {
        // Only receivers whose current track is an AudioTrack are toggled, and the log reports how
        // many were toggled.
        try {
            var toggled = 0
            for (receiver in peerConnection.receivers) {
                val track = receiver.track
                if (track is AudioTrack) {
                    track.setEnabled(enabled)
                    toggled++
                }
            }
            println("WEBRTC_ENGINE (JVM): 🔊 setRemoteAudioEnabled=$enabled (tracks=$toggled)")
        } catch (e: Exception) {
            println("WEBRTC_ENGINE (JVM): ❌ Failed to toggle remote audio: ${e.message}")
        }
    }

    /** Creates an ordered, negotiated DataChannel named [label] with the fixed id 100. */
    override fun createDataChannel(label: String): WebRtcDataChannel {
        // Negotiated with a fixed id, so the remote side must create a channel with the same id;
        // no in-band announcement is sent.
        val negotiatedId = JVM_NEGOTIATED_DATA_CHANNEL_ID
        val init = RTCDataChannelInit().apply {
            ordered = true
            negotiated = true
            id = negotiatedId
        }
        // A null native channel is turned into an exception rather than a wrapper around nothing.
        val channel = peerConnection.createDataChannel(label, init)
            ?: throw IllegalStateException("Failed to create data channel '$label'")
        println("WEBRTC_ENGINE (JVM): DataChannel created: label=$label id=$negotiatedId (negotiated)")
        return DesktopDataChannel(channel)
    }

    override fun routeRemoteAudioToBYOM() {
        // Installs a fresh sink on the observer, passing the inverse of directByomAudioPlayout;
        // close releases whatever sink is installed.
        observer.byomAudioSink = BYOMAudioSink(!directByomAudioPlayout)
    }

    override fun routeRemoteVideoToBYOM() {
        // Installs a fresh video sink on the observer; close releases it.
        observer.byomVideoSink = BYOMVideoSink()
    }

    override fun close() {
        // Pollers stop first so no stats tick uses the connection after it is closed.
        statsPollingJob?.cancel()
        statsPollingJob = null
        inboundStatsJob?.cancel()
        inboundStatsJob = null
        // Cleared before the locked native close, so an in-flight setEncoderConfiguration fails
        // its identity check and skips the write.
        videoSender = null

        // Release observer-owned sinks before closing the native peer connection.
        observer.byomAudioSink?.release()
        observer.byomAudioSink = null
        observer.byomVideoSink?.release()
        observer.byomVideoSink = null
        observer.remoteAudioPlayer?.release()
        observer.remoteAudioPlayer = null

        // Disposal errors are swallowed one by one, so a failing dispose does not stop the rest of
        // teardown.
        recvOnlyPlaceholderTrack?.let { runCatching { it.dispose() } }
        recvOnlyPlaceholderTrack = null
        recvOnlyPlaceholderSource?.let { runCatching { it.dispose() } }
        recvOnlyPlaceholderSource = null
        recvOnlyPlaceholderAudioTrack?.let { runCatching { it.dispose() } }
        recvOnlyPlaceholderAudioTrack = null
        // Taken with the same lock as sender mutations and encoder parameter writes, so none of
        // them runs during the native close.
        synchronized(audioPushMutationLock) {
            peerConnection.close()
        }
        // Called last, after the native connection is closed, so the owner unregisters a fully
        // torn-down session.
        onClosed(this)
    }

    // Missing or unparsable members read as 0. Parsing through Double means "12.7" becomes 12.
    private fun longOf(m: Map<*, *>, key: String): Long =
        memberValue(m, key)?.toString()?.toDoubleOrNull()?.toLong() ?: 0L

    // Missing or unparsable members read as 0.0.
    private fun dblOf(m: Map<*, *>, key: String): Double =
        memberValue(m, key)?.toString()?.toDoubleOrNull() ?: 0.0

    // Returns null rather than 0, so parseStatsReport's elvis fallbacks keep the earlier value
    // when a member is absent.
    private fun parseStatsLong(members: Map<*, *>, key: String): Long? {
        val value = memberValue(members, key)?.toString() ?: return null
        return value.toDoubleOrNull()?.toLong() // parsed via Double so decimal values still convert
    }
}

/*
 * Wraps a native RTCPeerConnection from the dev.onvoid.webrtc library behind WebRtcPeerConnection,
 * turning its callback-based offer, answer and description calls into suspending functions.
 * addLocalVideoTrack stores the video sender, and setEncoderConfiguration, replaceVideoTrack and
 * the stats poller all read it later. At offer time a receive-only placeholder transceiver is
 * added if no video is attached yet. A lock object shared by every peer of the session serializes
 * track mutations, sender parameter updates and close. Stats are found in the report by reflection
 * over several method and field names, then turned into EncoderStats with a bitrate taken from the
 * bytesSent change between polls.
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
import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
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

/**
 * Desktop WebRTC peer connection wrapper implementing the common interface
 */
internal class DesktopPeerConnection(
    private val scope: CoroutineScope,
    private val peerConnection: RTCPeerConnection,
    private val observer: DesktopPeerObserver,
    private val factory: PeerConnectionFactory,
    private val minScaleResolutionDownBy: Double,
    /**
     * Shared across every peer of this session. Serializes `addTrack`,
     * `replaceTrack` and `close` on the native connection.
     */
    private val audioPushMutationLock: Any,
    /**
     * When true the BYOM audio sink is created without its own playout.
     */
    private val directByomAudioPlayout: Boolean = false,
    /**
     * Called after this peer's native connection has been closed.
     * Defaults to a no-op.
     */
    private val onClosed: (DesktopPeerConnection) -> Unit = {}
) : WebRtcPeerConnection {
    
    // Read-only views of the observer's flows; this class only passes on what the observer emits.
    override val iceCandidates: Flow<IceCandidateData> = observer.iceCandidates.asSharedFlow()
    override val remoteVideoTracks: Flow<VideoTrack> = observer.remoteTracks.asSharedFlow()

    // Created only by ensureVideoRecvTransceiverIfNeeded and held so close can dispose them; both
    // stay null when no placeholder was added.
    private var recvOnlyPlaceholderSource: CustomVideoSource? = null
    private var recvOnlyPlaceholderTrack: VideoTrack? = null
    // Null until addLocalVideoTrack and again after close. setEncoderConfiguration compares
    // against this field by identity to skip a sender that close has dropped.
    private var videoSender: RTCRtpSender? = null
    
    // Stats monitoring
    private val _encoderStats = MutableStateFlow(EncoderStats.Empty)
    // Replaced as a whole on each successful poll; it stays at EncoderStats.Empty until the first
    // stats callback arrives.
    override val encoderStats: StateFlow<EncoderStats> = _encoderStats.asStateFlow()
    
    // At most one polling loop runs per connection, because startStatsMonitoring cancels any
    // earlier job before it launches a new one.
    private var statsPollingJob: Job? = null
    // Wall-clock milliseconds of the previous parse, or 0 before the first one.
    private var lastStatsTimestamp = 0L
    // While this is 0, parseStatsReport reports a bitrate of 0 instead of a delta.
    private var lastBytesSent = 0L  // For bitrate delta calculation

    // Should be called before setLocalDescription on the offering side. The coroutine resumes with
    // the description converted by toCommon, or throws IllegalStateException with the native error
    // text.
    override suspend fun createOffer(): SessionDescriptionData {
        println("WEBRTC_ENGINE: Creating offer...")
        // The placeholder has to exist before createOffer, because the offer's m-lines are built
        // from the transceivers present at that moment.
        ensureVideoRecvTransceiverIfNeeded()
        return suspendCoroutine { cont ->
            peerConnection.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) {
                    cont.resume(description.toCommon())
                }

                override fun onFailure(error: String) {
                    cont.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }

    // Tries addTransceiver with RECV_ONLY first, then falls back to addTrack followed by forcing
    // the direction. If both fail, the offer is made without a video m-line, and the placeholder
    // fields end up null.
    private fun ensureVideoRecvTransceiverIfNeeded() {
        // A placeholder is added only when no video has been attached yet. Without it, a peer that
        // sends no video would make an offer with no video m-line, and the remote side could not
        // send video back.
        if (peerConnection.senders.any { it.track is VideoTrack }) return
        // Any existing video transceiver, even one with no sender, already gives the offer a video
        // m-line, so nothing more is added.
        if (peerConnection.transceivers.any { it.receiver.track is VideoTrack }) return
        // Nothing in this class pushes frames into this source; the track exists only so that a
        // video transceiver can be created.
        val source = CustomVideoSource()
        // The nanoTime suffix gives each placeholder track a distinct id within the process.
        val track = factory.createVideoTrack("recv-only-${System.nanoTime()}", source)

        try {
            val init = RTCRtpTransceiverInit()
            init.direction = RTCRtpTransceiverDirection.RECV_ONLY
            // The fields are set only after this call returns, so a throw here leaves them unset
            // and control passes to the fallback.
            peerConnection.addTransceiver(track, init)
            recvOnlyPlaceholderSource = source
            recvOnlyPlaceholderTrack = track
            println("WEBRTC_ENGINE: Added RECV_ONLY video transceiver for receive-only offer (placeholder track)")
        } catch (e: Throwable) {
            println("WEBRTC_ENGINE: addTransceiver fallback needed: ${e.message}")
            try {
                // The stream id differs from LOCAL_MEDIA_STREAM_ID, so the placeholder is not
                // grouped with real local media.
                peerConnection.addTrack(track, listOf("recv-only-stream"))
                // lastOrNull is the transceiver just created, because addTrack appends it after any
                // audio transceiver already there.
                peerConnection.transceivers.lastOrNull()?.setDirection(RTCRtpTransceiverDirection.RECV_ONLY)
                recvOnlyPlaceholderSource = source
                recvOnlyPlaceholderTrack = track
                println("WEBRTC_ENGINE: Added placeholder track and forced RECV_ONLY direction for receive-only offer")
            } catch (fallbackError: Throwable) {
                // Both attempts failed, so the offer is still created, only without the
                // placeholder.
                println("WEBRTC_ENGINE: Failed to provision receive-only video m-line: ${fallbackError.message}")
                recvOnlyPlaceholderTrack = null
                recvOnlyPlaceholderSource = null
            }
        }
    }
    
    // No placeholder step here: under standard WebRTC rules an answer's m-lines follow the remote
    // offer already applied with setRemoteDescription.
    override suspend fun createAnswer(): SessionDescriptionData {
        return suspendCoroutine { cont ->
            peerConnection.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) {
                    cont.resume(description.toCommon())
                }

                override fun onFailure(error: String) {
                    cont.resumeWithException(IllegalStateException(error))
                }
            })
        }
    }
    
    // Resumes once the native side confirms. A rejected description surfaces as
    // IllegalStateException carrying the native error text.
    override suspend fun setLocalDescription(description: SessionDescriptionData) {
        suspendCoroutine<Unit> { cont ->
            peerConnection.setLocalDescription(
                description.toNative(),
                object : SetSessionDescriptionObserver {
                    override fun onSuccess() {
                        cont.resume(Unit)
                    }

                    override fun onFailure(error: String) {
                        cont.resumeWithException(IllegalStateException(error))
                    }
                }
            )
        }
    }
    
    // Resumes once the native side confirms. A rejected description surfaces as
    // IllegalStateException carrying the native error text.
    override suspend fun setRemoteDescription(description: SessionDescriptionData) {
        suspendCoroutine<Unit> { cont ->
            peerConnection.setRemoteDescription(
                description.toNative(),
                object : SetSessionDescriptionObserver {
                    override fun onSuccess() {
                        cont.resume(Unit)
                    }

                    override fun onFailure(error: String) {
                        cont.resumeWithException(IllegalStateException(error))
                    }
                }
            )
        }
    }
    
    // Passes the converted candidate straight to the native connection without waiting for any
    // observer callback.
    override suspend fun addIceCandidate(candidate: IceCandidateData) {
        peerConnection.addIceCandidate(candidate.toNative())
    }

    /**
     * Swap the sender's outgoing track onto [track] in place. Returns false
     * (without throwing) if this peer has no video sender or the native replace
     * is rejected.
     */
    fun replaceVideoTrack(track: VideoTrack): Boolean {
        // The sender is null before addLocalVideoTrack and after close, so both cases return false
        // here.
        val sender = videoSender ?: run {
            println("WEBRTC_ENGINE: ⚠️ no video sender on this peer connection to swap capture onto")
            return false
        }
        return try {
            // Standard WebRTC replaceTrack swaps the outgoing source without renegotiating the
            // session.
            sender.replaceTrack(track)
            true
        } catch (e: Throwable) {
            println("WEBRTC_ENGINE: ❌ replaceTrack failed: ${e.message}")
            false
        }
    }

    // Each call adds a new sender and overwrites videoSender, then schedules the initial encoder
    // settings and restarts stats polling.
    override fun addLocalVideoTrack(track: VideoTrack) {
        println("WEBRTC_ENGINE: Adding local video track to peer connection")
        
        // Audio is added with the same stream id, so both local tracks are grouped into one stream
        // on the remote side.
        videoSender = peerConnection.addTrack(track, listOf(LOCAL_MEDIA_STREAM_ID))  // Keep reference for stats and replaceVideoTrack()
        
        println("WEBRTC_ENGINE: ✅ Track added successfully")
        
        // Apply the initial encoder configuration shortly after the track is added.
        scope.launch {
            // setEncoderConfiguration also waits for encodings, up to ENCODER_CONFIG_MAX_WAIT_MS.
            delay(100)
            // The floor is applied here and again inside setEncoderConfiguration. For example, an
            // initial scale of 1.0 with minScaleResolutionDownBy 2.0 gives 2.0.
            setEncoderConfiguration(
                DESKTOP_INITIAL_ENCODER_CONFIG.copy(
                    scaleResolutionDownBy =
                        maxOf(
                            DESKTOP_INITIAL_ENCODER_CONFIG.scaleResolutionDownBy,
                            minScaleResolutionDownBy,
                        )
                )
            )
        }
        
        // Start stats monitoring
        startStatsMonitoring()
    }

    // Failures are only logged, so a caller cannot tell whether the audio track was added.
    override fun addLocalAudioTrack(track: AudioTrack) {
        println("WEBRTC_ENGINE: Adding local audio track to peer connection")
        try {
            // See audioPushMutationLock — serialize against every other peer close.
            synchronized(audioPushMutationLock) {
                peerConnection.addTrack(track, listOf(LOCAL_MEDIA_STREAM_ID))
            }
            println("WEBRTC_ENGINE: ✅ Audio track added successfully")
        } catch (e: Exception) {
            println("WEBRTC_ENGINE: ❌ Failed to add audio track: ${e.message}")
        }
    }

    // Looks the transceiver up by its negotiated mid, so a match is possible only after
    // descriptions have assigned mids. Returns false when there is no match or when an exception
    // is thrown.
    override fun attachByomSpeakerTrack(track: AudioTrack, mid: String): Boolean {
        return try {
            val transceiver = peerConnection.transceivers.firstOrNull { it.mid == mid }
            if (transceiver == null) {
                println("BYOM_SPEAKER: ⚠️ no transceiver with mid=$mid — panel audio unavailable")
                return false
            }
            // See audioPushMutationLock.
            synchronized(audioPushMutationLock) {
                // The track swap and the direction change happen under the shared lock, so a
                // concurrent close of any peer cannot interleave between them.
                transceiver.sender.replaceTrack(track)
                // SEND_ONLY makes this transceiver carry the speaker track outward and receive
                // nothing on that m-line.
                transceiver.direction = RTCRtpTransceiverDirection.SEND_ONLY
            }
            println("BYOM_SPEAKER: ✅ speaker track attached to mid=$mid (sendonly)")
            true
        } catch (e: Exception) {
            println("BYOM_SPEAKER: ❌ could not attach speaker track to mid=$mid: ${e.message}")
            false
        }
    }
    
    // Polls in ENCODER_CONFIG_RETRY_INTERVAL_MS steps until the sender reports encodings or
    // ENCODER_CONFIG_MAX_WAIT_MS is reached, then changes only the first encoding. With an
    // interval of 100 and a cap of 1000, the loop would run at most 10 times.
    override suspend fun setEncoderConfiguration(config: EncoderConfiguration) {
        val sender = videoSender
        if (sender == null) {
            println("WEBRTC_ENGINE: ⚠️ No video sender available for encoder configuration")
            return
        }
        
        try {
            var waitedMs = 0L
            var parameters = sender.parameters

            // The parameters are fetched again on each pass, not reused from the first read.
            while (parameters.encodings.isEmpty() && waitedMs < ENCODER_CONFIG_MAX_WAIT_MS) {
                delay(ENCODER_CONFIG_RETRY_INTERVAL_MS)
                waitedMs += ENCODER_CONFIG_RETRY_INTERVAL_MS
                parameters = sender.parameters
            }

            // Logged only when at least one wait happened and encodings then appeared.
            if (waitedMs > 0 && parameters.encodings.isNotEmpty()) {
                println("WEBRTC_ENGINE: RTP encodings became available after ${waitedMs}ms")
            }

            if (parameters.encodings.isNotEmpty()) {
                // The frame rate is capped at 20 whatever the config asks for: 30 becomes 20,
                // while 15 stays 15.
                val clampedFps = config.maxFramerate.coerceAtMost(20)
                // The resolution scale never drops below the constructor floor. For example, a
                // config value of 1.0 with a floor of 1.5 gives 1.5.
                val clampedScale = maxOf(config.scaleResolutionDownBy, minScaleResolutionDownBy)
                
                val encoding = parameters.encodings[0]
                encoding.maxBitrate = config.maxBitrate.toInt()
                encoding.maxFramerate = clampedFps.toDouble()
                encoding.scaleResolutionDownBy = clampedScale
                
                // close() clears videoSender and then closes the connection under this lock, so a
                // sender dropped while this call waited is left alone.
                synchronized(audioPushMutationLock) {
                    // close clears videoSender before taking this lock, so a mismatch here means
                    // the connection has been or is being closed.
                    if (videoSender !== sender) return
                    sender.setParameters(parameters)
                }
                // The kbps figure uses integer division, so 2_500_000 is printed as 2500.
                println("WEBRTC_ENGINE: ✅ Encoder config updated: ${config.maxBitrate / 1000}kbps, ${clampedFps}fps, scale=${"%.2f".format(clampedScale)}")
            } else {
                println("WEBRTC_ENGINE: ⚠️ No encodings available in RTP parameters after ${waitedMs}ms")
            }
        } catch (e: Exception) {
            // Exceptions from reading or applying parameters are logged and swallowed, so the
            // previous settings stay in effect.
            println("WEBRTC_ENGINE: ❌ Failed to set encoder config: ${e.message}")
        }
    }
    
    /**
     * Start polling RTCStatsReport every 2 seconds for outbound-rtp video stats
     */
    private fun startStatsMonitoring() {
        // Cancelling first keeps repeated addLocalVideoTrack calls from stacking several polling
        // loops.
        statsPollingJob?.cancel()
        statsPollingJob = scope.launch {
            // Initial delay for connection to establish
            delay(1000)
            
            // Cancelling the job from close also ends the delay between polls, because delay is
            // cancellable.
            while (isActive) {
                try {
                    // A failed poll is logged and the loop keeps going.
                    collectAndEmitStats()
                } catch (e: Exception) {
                    println("WEBRTC_ENGINE: Stats collection error: ${e.message}")
                }
                delay(2000)  // Poll every 2 seconds
            }
        }
        println("WEBRTC_ENGINE: 📊 Stats monitoring started")
    }
    
    /**
     * Collect stats from peer connection and emit to flow
     */
    private fun collectAndEmitStats() {
        // The flow is set from the getStats callback, which may run after this method returns.
        // Assigning StateFlow.value is thread-safe.
        try {
            peerConnection.getStats { report ->
                _encoderStats.value = parseStatsReport(report)
            }
        } catch (e: Exception) {
            println("WEBRTC_ENGINE: Stats collection failed: ${e.message}")
        }
    }
    
    // Track logging state to prevent spam
    private var loggedStatsApiShape = false
    // Together with loggedStatsApiShape, keeps each reflection diagnostic to one print per
    // connection.
    private var loggedStatsParseFailure = false
    
    /**
     * Parse RTCStatsReport to extract video outbound-rtp stats
     */
    private fun parseStatsReport(report: RTCStatsReport): EncoderStats {
        // These defaults are what EncoderStats reports for any member that is absent or cannot be
        // parsed.
        var fps = 0.0
        var framesSent = 0L
        var framesEncoded = 0L
        var frameWidth = 0
        var frameHeight = 0
        var packetsSent = 0L
        var packetsLost = 0L
        var bytesSent = 0L
        var totalEncodeTime = 0.0
        var qualityLimitationReason: String? = null
        // An empty list still produces a stats object, with zero counters and a bitrate worked out
        // from bytesSent 0.
        val statsObjects = extractStatsObjects(report)

        statsObjects.forEach { statObj ->
            try {
                // Entries whose type or members cannot be read are skipped.
                val type = extractStatType(statObj) ?: return@forEach
                val members = extractStatMembers(statObj) ?: return@forEach
                // Falls back to mediaType when there is no kind member.
                val kind = memberValue(members, "kind")?.toString()
                    ?: memberValue(members, "mediaType")?.toString()

                when (type) {
                    "outbound-rtp" -> {
                        // Audio entries are ignored. If several video outbound-rtp entries exist,
                        // each present member is overwritten, so the last one read wins.
                        if (kind != "video") return@forEach
                        memberValue(members, "bytesSent")?.toString()?.toLongOrNull()?.let { bytesSent = it }
                        memberValue(members, "packetsSent")?.toString()?.toLongOrNull()?.let { packetsSent = it }
                        memberValue(members, "framesSent")?.toString()?.toLongOrNull()?.let { framesSent = it }
                        memberValue(members, "framesEncoded")?.toString()?.toLongOrNull()?.let { framesEncoded = it }
                        memberValue(members, "frameWidth")?.toString()?.toIntOrNull()?.let { frameWidth = it }
                        memberValue(members, "frameHeight")?.toString()?.toIntOrNull()?.let { frameHeight = it }
                        memberValue(members, "framesPerSecond")?.toString()?.toDoubleOrNull()?.let { fps = it }
                        memberValue(members, "totalEncodeTime")?.toString()?.toDoubleOrNull()?.let { totalEncodeTime = it }
                        memberValue(members, "qualityLimitationReason")?.toString()?.let { qualityLimitationReason = it }
                    }
                    "remote-inbound-rtp" -> {
                        if (kind != "video") return@forEach
                        // remote-inbound-rtp is the receiver's report back to the sender, so this
                        // is loss as seen by the far end.
                        memberValue(members, "packetsLost")?.toString()?.toLongOrNull()?.let { packetsLost = it }
                    }
                }
            } catch (_: Exception) {
                // Ignore individual stat parsing errors
            }
        }
        
        // Calculate bitrate delta since last report
        val now = System.currentTimeMillis()
        // The interval is in seconds. On the first poll it spans from epoch 0, but the bytes check
        // below still yields 0.
        val timeDelta = (now - lastStatsTimestamp) / 1000.0
        // Example: the previous bytesSent is 1_000_000 and the current is 1_500_000, 2.0 s apart,
        // giving 500_000 * 8 / 2 = 2_000_000 bps.
        val bitrateBps = if (timeDelta > 0 && lastBytesSent > 0) {
            ((bytesSent - lastBytesSent) * 8 / timeDelta)
        } else 0.0
        // Both values are updated even when no bitrate was computed, so the next poll measures
        // from this one.
        lastStatsTimestamp = now
        lastBytesSent = bytesSent
        
        // Get target bitrate from encoder config
        val targetBitrate = videoSender
            ?.parameters
            ?.encodings
            ?.firstOrNull()
            ?.maxBitrate
            ?.toLong()
            ?: 0L
        
        // targetBitrateBps is the maxBitrate now set on the first encoding. It is 0 when there is
        // no sender, no encoding or no cap.
        return EncoderStats(
            timestamp = now,
            videoBitrateBps = bitrateBps.toLong(),
            targetBitrateBps = targetBitrate,
            fps = fps,
            framesSent = framesSent,
            framesEncoded = framesEncoded,
            framesWidth = frameWidth,
            framesHeight = frameHeight,
            packetsSent = packetsSent,
            packetsLost = packetsLost,
            bytesSent = bytesSent,
            totalEncodeTime = totalEncodeTime,
            qualityLimitationReason = qualityLimitationReason,
        )
    }

    // Methods are tried before fields, in list order, and the first candidate that yields a
    // non-empty list is used. If none does, the report's public method names are logged once and
    // an empty list is returned.
    private fun extractStatsObjects(report: RTCStatsReport): List<Any> {
        // Try common method/field shapes of the stats report.
        val methodCandidates = listOf("getStatsMap", "getStats", "stats")
        methodCandidates.forEach { methodName ->
            val result = invokeNoArg(report, methodName) ?: return@forEach
            // An empty result here sends the loop on to the next candidate, not back to the
            // caller.
            val values = statsContainerToList(result)
            if (values.isNotEmpty()) return values
        }

        val fieldCandidates = listOf("statsMap", "stats")
        fieldCandidates.forEach { fieldName ->
            val result = readFieldValue(report, fieldName) ?: return@forEach
            val values = statsContainerToList(result)
            if (values.isNotEmpty()) return values
        }

        if (!loggedStatsApiShape) {
            loggedStatsApiShape = true
            val methodNames = report.javaClass.methods.map { it.name }.distinct().sorted()
            println("WEBRTC_ENGINE: Stats API shape: methods=$methodNames")
        }

        return emptyList()
    }

    // For a Map only the values are kept, and the keys are dropped. Any other type gives an empty
    // list, which makes the caller try its next candidate.
    private fun statsContainerToList(container: Any): List<Any> {
        return when (container) {
            is Map<*, *> -> container.values.filterNotNull()
            is Collection<*> -> container.filterNotNull()
            is Array<*> -> container.filterNotNull()
            else -> emptyList()
        }
    }

    // A getType method is preferred over a type field. Null makes the caller skip the object.
    private fun extractStatType(statObject: Any): String? {
        invokeNoArg(statObject, "getType")?.let { return it.toString() }
        readFieldValue(statObject, "type")?.let { return it.toString() }
        return null
    }

    // Tries getMembers, getMembersMap, getAttributes and then the members field. The first result
    // that is a Map is returned; otherwise the object's method names are logged once and null is
    // returned.
    private fun extractStatMembers(statObject: Any): Map<*, *>? {
        ((invokeNoArg(statObject, "getMembers") ?: invokeNoArg(statObject, "getMembersMap")) as? Map<*, *>)?.let { return it }
        (invokeNoArg(statObject, "getAttributes") as? Map<*, *>)?.let { return it }
        (readFieldValue(statObject, "members") as? Map<*, *>)?.let { return it }

        if (!loggedStatsParseFailure) {
            loggedStatsParseFailure = true
            val methodNames = statObject.javaClass.methods.map { it.name }.distinct().sorted()
            println("WEBRTC_ENGINE: Unable to read stat members. methods=$methodNames")
        }

        return null
    }

    // Java's getMethods covers public methods, inherited ones included. Any failure, including an
    // exception thrown by the invoked method, becomes null, so the caller moves on to its next
    // candidate.
    private fun invokeNoArg(target: Any, methodName: String): Any? {
        return try {
            val method = target.javaClass.methods.firstOrNull {
                it.name == methodName && it.parameterCount == 0
            } ?: return null
            method.invoke(target)
        } catch (_: Throwable) {
            null
        }
    }

    // Java's getDeclaredFields covers only fields declared on the runtime class itself, not
    // inherited ones. setAccessible lets private fields be read, and any failure returns null.
    private fun readFieldValue(target: Any, fieldName: String): Any? {
        return try {
            val field = target.javaClass.declaredFields.firstOrNull { it.name == fieldName } ?: return null
            field.isAccessible = true
            field.get(target)
        } catch (_: Throwable) {
            null
        }
    }

    // The direct lookup handles String keys. The fallback compares each key's toString, for maps
    // keyed by other types. A key present with a null value returns null.
    private fun memberValue(members: Map<*, *>, key: String): Any? {
        if (members.containsKey(key)) return members[key]
        return members.entries.firstOrNull { it.key?.toString() == key }?.value
    }

    // Enables or disables remote audio without removing tracks or renegotiating. If one toggle
    // throws, the tracks handled before it keep their new state.
    override fun setRemoteAudioEnabled(enabled: Boolean) {
        try {
            // Enable/disable every remote audio track without closing the peer.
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

    // With negotiated set, no in-band announcement is sent. Under standard WebRTC rules the remote
    // side must create its own channel with the same id. A null native result is turned into
    // IllegalStateException.
    override fun createDataChannel(label: String): WebRtcDataChannel {
        val init = RTCDataChannelInit().apply {
            ordered = true
            negotiated = true
            id = JVM_NEGOTIATED_DATA_CHANNEL_ID  // Fixed ID for the negotiated channel
        }
        val nativeChannel = peerConnection.createDataChannel(label, init)
            ?: throw IllegalStateException("Failed to create data channel '$label'")
        println("WEBRTC_ENGINE (JVM): DataChannel created: label=$label id=$JVM_NEGOTIATED_DATA_CHANNEL_ID (negotiated)")
        return DesktopDataChannel(nativeChannel)
    }

    override fun routeRemoteAudioToBYOM() {
        // playOut is the inverse of directByomAudioPlayout. The sink is stored on the observer,
        // which is where remote media is delivered.
        observer.byomAudioSink = BYOMAudioSink(playOut = !directByomAudioPlayout)
    }

    override fun routeRemoteVideoToBYOM() {
        observer.byomVideoSink = BYOMVideoSink()
    }

    // The order matters: polling stops and the sender is dropped first, then sinks and the
    // placeholder are released, and the native close under the shared lock comes last, followed by
    // onClosed.
    override fun close() {
        statsPollingJob?.cancel()
        statsPollingJob = null
        // Clearing this before taking the lock makes an in-flight setEncoderConfiguration see a
        // mismatch and skip setParameters.
        videoSender = null
        // Release BYOM sinks
        observer.byomAudioSink?.release()
        observer.byomAudioSink = null
        observer.byomVideoSink?.release()
        observer.byomVideoSink = null
        // runCatching keeps a failing dispose from stopping the rest of close.
        recvOnlyPlaceholderTrack?.let { runCatching { it.dispose() } }
        recvOnlyPlaceholderTrack = null
        recvOnlyPlaceholderSource?.let { runCatching { it.dispose() } }
        recvOnlyPlaceholderSource = null
        // Hold the same lock as addLocalAudioTrack/attachByomSpeakerTrack.
        synchronized(audioPushMutationLock) {
            peerConnection.close()
        }
        // Runs only after the native connection has been closed under the lock.
        onClosed(this)
    }
}

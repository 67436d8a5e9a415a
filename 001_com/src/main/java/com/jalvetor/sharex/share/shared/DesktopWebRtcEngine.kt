package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import dev.onvoid.webrtc.media.video.VideoDesktopSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.desktop.ScreenCapturer
import java.awt.GraphicsEnvironment
import java.awt.MouseInfo
import java.awt.Point
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Longest allowed capture edge, in physical pixels. computeDesktopCaptureProfile scales the
 * capture down so neither this nor MAX_SCREEN_CAPTURE_PIXELS is exceeded.
 */
private const val MAX_SCREEN_CAPTURE_EDGE = 2560
/**
 * Upper bound on width × height of the capture. Because the scale factor is the square root of the
 * area ratio, this cap can shrink a display whose longest edge is already within
 * MAX_SCREEN_CAPTURE_EDGE.
 */
private const val MAX_SCREEN_CAPTURE_PIXELS = 3_686_400

// Stable identity for the screen-capture MemoryGuard.
private const val MEMORY_GUARD_TAG = "desktop-screen-capture"

/**
 * System audio restart backoff: attempts 1–3 wait 600, 1200 and 1800 ms. Every later attempt waits
 * the 15 s maximum. The attempt count resets when the last successful start is more than 60 s old.
 */
private const val SYSTEM_AUDIO_RESTART_DELAY_MS = 600L
private const val SYSTEM_AUDIO_MAX_RESTART_DELAY_MS = 15_000L
private const val SYSTEM_AUDIO_RESTART_RESET_AFTER_MS = 60_000L

// Delay between the memory-guard teardown and rebuilding the capture track.
private const val MEMORY_GUARD_RESTART_DELAY_MS = 750L

// Interval of the macOS capture-thread recycle.
private const val DESKTOP_CAPTURE_THREAD_RECYCLE_MS = 15_000L

// Motion-adaptive framerate cadences and thresholds.
private const val MOTION_POLL_MS = 150L
/**
 * Content motion is judged from send counters sampled every 500 ms. It takes
 * CONTENT_HEAVY_SAMPLES_REQUIRED heavy samples in a row, so about 1 s of heavy frames.
 */
private const val CONTENT_SAMPLE_MS = 500L
/**
 * Idle send framerate. It is also limited by the quality cap, so the idle target is min(5, cap).
 */
private const val SEND_IDLE_FRAMERATE = 5
private const val SEND_IDLE_AFTER_MS = 20_000L
private const val CONTENT_HEAVY_AVG_BYTES = 3_500L
private const val CONTENT_HEAVY_SAMPLES_REQUIRED = 2
/**
 * Heavy samples within this window after a keyframe are ignored. Keyframes are large, so without
 * this window a keyframe alone could look like content motion.
 */
private const val CONTENT_KEYFRAME_QUIET_MS = 6_000L
/**
 * Once content motion has been absent this long, every connection is asked to restore after
 * motion, on each poll.
 */
private const val CONTENT_RESTORE_IDLE_MS = 3_000L

/**
 * Owns one shared screen capture and one shared system-audio source, fanned out to every live peer
 * connection. BYOM peer connections may use a separate factory and are not tracked in
 * livePeerConnections, so the idle, motion and quality logic never touches them.
 */
class DesktopWebRtcEngine : WebRtcEngine {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val factory: PeerConnectionFactory
    // The headless recording module the factory is built on; stopped and disposed in release().
    private val recordingAdm: HeadlessAudioDeviceModule
    private var desktopSource: VideoDesktopSource? = null
    private var qualityController: AdaptiveQualityController? = null
    /**
     * Passed to each new peer connection. It is overwritten from the capture profile on every
     * capture build.
     */
    private var desktopScaleDownByFloor: Double = 1.0
    private var captureVideoTrack: VideoTrack? = null
    // Open peer connections; each removes itself when it closes.
    private val livePeerConnections = CopyOnWriteArrayList<DesktopPeerConnection>()
    private var captureRestartJob: Job? = null
    // Periodic capture-thread recycle (see startCaptureThreadRecycling).
    private var captureRecycleJob: Job? = null
    // Motion-adaptive framerate (see startMotionAdaptiveFramerate).
    private var captureFramerateJob: Job? = null
    /**
     * While true, the motion loop treats every poll as activity, so sending never drops to the
     * idle framerate.
     */
    @Volatile private var interactiveCapture: Boolean = false
    // 0 until the first capture build.
    @Volatile private var desktopCaptureWidth: Int = 0
    // Framerate cap set by the adaptive quality loop; the motion task applies
    // it to the capture source.
    @Volatile private var qualityFramerateCap: Int = DESKTOP_TARGET_CAPTURE_FPS
    // Framerate currently being sent; the quality controller reads it as its
    // capture framerate.
    @Volatile private var appliedCaptureFramerate: Int = DESKTOP_TARGET_CAPTURE_FPS
    // Framerate the capture source is currently running at.
    @Volatile private var capturingFramerate: Int = DESKTOP_TARGET_CAPTURE_FPS
    // True while effective framerate is the idle floor.
    @Volatile private var sendIdle: Boolean = false
    // Serializes setFrameRate/start/stop on the desktop source against a
    // concurrent stop() that disposes it.
    private val desktopSourceLock = Any()

    private var captureCustomAudioSource: CustomAudioSource? = null
    private var captureAudioTrack: AudioTrack? = null
    private var systemAudioCapturer: DesktopSystemAudioCapturer? = null
    // BYOM speaker audio is published from its own source and track.
    private var byomSpeakerCapturer: ByomSpeakerCapturer? = null
    private var byomSpeakerSource: CustomAudioSource? = null
    private var byomSpeakerTrack: AudioTrack? = null
    private var systemAudioRestartJob: Job? = null
    private var systemAudioRestartAttempts: Int = 0
    private var lastSystemAudioStartAt: Long = 0L
    // Shared lock serializing audio pushes into custom audio sources across
    // the capturers and peer connections.
    private val audioPushMutationLock: Any = Any()
    /**
     * Set first in release() so the memory-guard restart and the audio restart loop stop
     * themselves.
     */
    private var released = false

    // Closed in release().
    private val memoryGuard: AutoCloseable = MemoryWatchdog.registerGuard(MEMORY_GUARD_TAG) {
        // Runs the full stop before the rebuild so the old capturer's frames are freed before a
        // new one allocates.
        println("WEBRTC_ENGINE: memory guard fired — stopping screen capture")
        stopScreenCapture()
        // Bring the share back instead of leaving it dark until the user
        // toggles it.
        restartCaptureAfterMemoryGuard()
    }

    // Dedicated ADM and factory that play BYOM audio directly into the
    // virtual cable render endpoint.
    private var byomAdm: AudioDeviceModule? = null
    private var byomFactory: PeerConnectionFactory? = null

    init {
        println("Initializing WebRTC for desktop...")
        println("Platform: ${System.getProperty("os.name")} ${System.getProperty("os.arch")}")

        // Recording is started on the headless module before the factory is built on it.
        recordingAdm = HeadlessAudioDeviceModule()
        recordingAdm.initRecording()
        recordingAdm.startRecording()
        // Field trials can only be passed at peer connection factory creation, and webrtc-java
        // 0.14.0 has no factory constructor that takes them, so they are not applied.
        factory = PeerConnectionFactory(recordingAdm)
        println("WEBRTC_ENGINE: field trials not applied (no field-trials API in webrtc-java): $DESKTOP_FIELD_TRIALS")

        println("WebRTC initialized successfully!")
    }

    /**
     * BYOM-only preflight on macOS: installs or upgrades the bundled virtual
     * audio drivers. Runs on the IO dispatcher because the admin prompt blocks
     * until the user answers it.
     */
    private suspend fun ensureMacByomDriverInstalled() {
        withContext(Dispatchers.IO) {
            MacosByomAudioInstaller.ensureLatestInstalled { msg ->
                println(msg)
                BYOMDiagnostics.forward(msg)
            }
        }
    }

    /**
     * Produces the peer connection for a BYOM handshake.
     * - Windows: created on the dedicated factory that plays out directly into
     *   the virtual cable; falls back to a regular peer connection when no
     *   cable is available.
     * - Mac: makes sure the bundled drivers are installed, then creates a
     *   regular peer connection.
     * - Elsewhere: a regular peer connection.
     */
    override suspend fun createByomPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection {
        // Only Windows takes the direct-cable path. macOS installs the drivers, then every other OS
        // uses a regular peer connection.
        val isWin = System.getProperty("os.name", "").lowercase().contains("windows")
        if (isWin) {
            // Any failure to build the dedicated factory turns into a fallback, never an error for
            // the caller.
            val byomFactory = try {
                getOrCreateByomFactory()
            } catch (t: Throwable) {
                BYOMDiagnostics.forward("BYOM_AUDIO: ⚠️ direct cable playout unavailable (${t.message}) — falling back to helper pipeline")
                null
            }
            if (byomFactory != null) {
                println("WEBRTC_ENGINE (JVM): Creating BYOM peer connection (direct cable playout)")
                val config = RTCConfiguration().apply {
                    this.iceServers = iceServers.map { it.toRtcIceServer() }
                }
                val observer = DesktopPeerObserver()
                val pc = byomFactory.createPeerConnection(config, observer)
                // This connection is not added to livePeerConnections, so it gets no send-idle,
                // reduced-framerate or adaptive-quality updates. It is not removed on close
                // either.
                return DesktopPeerConnection(scope, pc, observer, byomFactory, 1.0, audioPushMutationLock, directByomAudioPlayout = true)
            }
        } else if (System.getProperty("os.name", "").lowercase().contains("mac")) {
            ensureMacByomDriverInstalled()
        }
        return createPeerConnection(iceServers)
    }

    /** Dedicated render factory for BYOM, created once. Throws if no virtual
     *  render endpoint exists — the caller falls back to a regular peer
     *  connection rather than blocking the call. */
    private fun getOrCreateByomFactory(): PeerConnectionFactory {
        // Logs to stdout, the BYOM diagnostics relay and a local debug log file.
        fun diag(msg: String) {
            println(msg)
            BYOMDiagnostics.forward(msg)
            runCatching {
                val logFile = if (System.getProperty("os.name", "").lowercase().contains("windows")) {
                    File(System.getProperty("java.io.tmpdir"), "byom_audio_debug.log")
                } else {
                    File("/tmp/byom_audio_debug.log")
                }
                FileWriter(logFile, true).use { it.write(msg + "\n") }
            }
        }

        // The factory and its ADM are built once and reused for every later BYOM connection until
        // release().
        byomFactory?.let { return it }
        val adm = AudioDeviceModule()
        // The ADM is disposed on every failure path before throwing, so a failed attempt leaves
        // nothing open.
        val devices = try { adm.playoutDevices } catch (t: Throwable) {
            adm.dispose()
            throw IllegalStateException("cannot enumerate playout devices: ${t.message}")
        }
        diag("BYOM_AUDIO: playout devices: ${devices.joinToString { "'${it.name}'" }}")
        // Windows: VB-CABLE's render half ("CABLE Input"), else any byom render
        // endpoint that isn't a microphone. macOS: the ShareX Microphone
        // driver, else BlackHole.
        val isWin = System.getProperty("os.name", "").lowercase().contains("windows")
        // Windows prefers a device named "cable input" and falls back to any "byom" device without
        // "microphone" in its name. Matching is case-insensitive and the first match wins.
        val cable = if (isWin) {
            devices.firstOrNull { it.name.lowercase().contains("cable input") }
                ?: devices.firstOrNull { it.name.lowercase().let { n -> "byom" in n && "microphone" !in n } }
        } else {
            devices.firstOrNull { it.name.lowercase().contains("sharex microphone") }
                ?: devices.firstOrNull { it.name.lowercase().contains("blackhole") }
        }
        if (cable == null) {
            adm.dispose()
            // Mac only: install the bundled virtual audio devices and retry
            // once. The install shows one admin-password prompt.
            if (!isWin && !byomDriverInstallRetried) {
                byomDriverInstallRetried = true
                // A true result only means the drivers are current or were installed. The retry
                // re-enumerates devices and still throws if none matches.
                if (MacosByomAudioInstaller.ensureLatestInstalled(::diag)) {
                    return getOrCreateByomFactory()
                }
            }
            throw IllegalStateException("no virtual cable render endpoint found")
        }
        // The endpoint is pinned before the factory is built on this ADM.
        adm.setPlayoutDevice(cable)
        // Re-asserts playout on the pinned endpoint when kicked; failures only
        // log.
        BYOMPlayoutKicker.kick = {
            // Playout is re-initialised and restarted on the same pinned ADM. The kick closure
            // keeps that ADM reachable.
            runCatching { adm.initPlayout(); adm.startPlayout() }
                .onSuccess { diag("BYOM_AUDIO: ✅ playout kicked on '${cable.name}'") }
                .onFailure { diag("BYOM_AUDIO: ⚠️ playout kick failed: ${it.message}") }
        }
        byomAdm = adm
        val f = PeerConnectionFactory(adm)
        byomFactory = f
        diag("BYOM_AUDIO: ✅ direct ADM playout into '${cable.name}' — hardware-paced")
        return f
    }

    override suspend fun createPeerConnection(iceServers: List<IceServerConfig>): WebRtcPeerConnection {
        println("WEBRTC_ENGINE (JVM): Creating peer connection with ${iceServers.size} ICE servers")

        // Log ICE server configuration for debugging connectivity issues
        val hasTurn = IceServerConfigDefaults.hasTurnServer(iceServers)
        println("WEBRTC_ENGINE (JVM): TURN servers available: $hasTurn")

        if (!hasTurn) {
            println("WEBRTC_ENGINE (JVM): ⚠️ WARNING: No TURN servers configured. Cross-network connections may fail.")
        }

        val config = RTCConfiguration().apply {
            this.iceServers = iceServers.map { it.toRtcIceServer() }
        }

        val observer = DesktopPeerObserver()
        val pc = factory.createPeerConnection(config, observer)
        // The capture width is read lazily, so a connection created before a capture rebuild still
        // sees the current width.
        val desktopPc = DesktopPeerConnection(
            scope, pc, observer, factory, desktopScaleDownByFloor, audioPushMutationLock,
            captureWidth = { desktopCaptureWidth },
            onClosed = { closed -> livePeerConnections.remove(closed) },
        )
        livePeerConnections.add(desktopPc)
        // A receiver joining while idle starts in idle send mode, and with the
        // host's reduced framerate cap if one was requested.
        if (sendIdle) scope.launch { desktopPc.setIdleFramerate(SEND_IDLE_FRAMERATE) }
        if (reducedRequested) scope.launch { desktopPc.setHostReducedFramerate(REDUCED_MAX_FPS) }
        // The adaptive quality loop only runs while a capture exists. Each new receiver replaces
        // the previous controller, so only the newest receiver drives the shared cap.
        val source = desktopSource
        if (source != null) {
            // The adaptive quality loop caps the shared capture framerate for
            // the newest receiver.
            qualityController?.stop()
            qualityController = AdaptiveQualityController(
                pc = desktopPc,
                scope = scope,
                maxFrameRate = DESKTOP_TARGET_CAPTURE_FPS,
                onFrameRateChanged = { newFps ->
                    try {
                        // The cap is stored, not applied here. The motion loop picks it up on its
                        // next poll and restarts the capture only if it changed.
                        val capped = newFps.coerceAtMost(DESKTOP_TARGET_CAPTURE_FPS)
                        qualityFramerateCap = capped
                        println("WEBRTC_ENGINE: Capture framerate cap set to ${capped}fps (requested=${newFps}fps)")
                    } catch (e: Exception) {
                        println("WEBRTC_ENGINE: Failed to update capture framerate: ${e.message}")
                    }
                },
                originalCaptureFramerate = { min(appliedCaptureFramerate, desktopPc.getSendFramerateCap()) },
                primeHoldUntilMs = Long.MAX_VALUE,
            )
            qualityController?.start()
        }
        return desktopPc
    }

    override suspend fun startScreenCapture(): VideoTrack? {
        println("WEBRTC_ENGINE: Starting screen capture...")
        // Any previous capture is torn down first, so there is only ever one desktop source and
        // one set of capture jobs.
        stopScreenCapture()
        return buildDesktopCaptureTrack()
    }

    // Builds and starts the desktop capturer and its video track. Shared by
    // startScreenCapture and the memory-guard restart. Throws when no desktop
    // source is available.
    private fun buildDesktopCaptureTrack(): VideoTrack {
        val capturer = ScreenCapturer()

        // The first listed source is used. With none, the capturer is disposed and the call throws
        // before any state changes.
        val sources = capturer.desktopSources
        println("WEBRTC_ENGINE: Found ${sources.size} desktop sources")

        if (sources.isEmpty()) {
            capturer.dispose()
            throw IllegalStateException("No desktop sources available")
        }

        val source = sources.first()
        println("WEBRTC_ENGINE: Using desktop source id: ${source.id}")

        // Cap the capture size so very large displays don't produce oversized
        // frames.
        val captureProfile = computeDesktopCaptureProfile()
        // These fields are written before new peer connections read them, for the lifetime of this
        // capture.
        desktopScaleDownByFloor = captureProfile.scaleDownByFloor
        desktopCaptureWidth = captureProfile.captureWidth
        println("WEBRTC_ENGINE: Desktop encoder scale floor set to ${"%.2f".format(desktopScaleDownByFloor)}x")

        val videoSource = VideoDesktopSource()
        videoSource.setSourceId(source.id, false)
        captureProfile.maxFrameSize?.let { (captureWidth, captureHeight) ->
            videoSource.setMaxFrameSize(captureWidth, captureHeight)
            println("WEBRTC_ENGINE: Applied desktop capture cap ${captureWidth}x${captureHeight} (max edge=${MAX_SCREEN_CAPTURE_EDGE}px, max pixels=${MAX_SCREEN_CAPTURE_PIXELS})")
        }
        // Kept in step with capturingFramerate below. The motion loop restarts the capture only
        // when the quality cap differs from DESKTOP_TARGET_CAPTURE_FPS.
        videoSource.setFrameRate(DESKTOP_TARGET_CAPTURE_FPS)
        val captureSizeDescription = captureProfile.maxFrameSize?.let { "${it.first}x${it.second}" } ?: "source native dimensions"
        println("WEBRTC_ENGINE: Starting video capture using $captureSizeDescription @ 30fps...")
        videoSource.start()
        println("WEBRTC_ENGINE: ✅ Video capture started successfully")
        // desktopSource must be assigned before the recycle and framerate jobs start. Both jobs
        // stop as soon as desktopSource no longer refers to this source.
        desktopSource = videoSource
        // Keep the display awake while sharing.
        DisplaySleepInhibitor.acquire(SHARE_SLEEP_HOLDER)
        synchronized(desktopSourceLock) {
            appliedCaptureFramerate = DESKTOP_TARGET_CAPTURE_FPS
            capturingFramerate = DESKTOP_TARGET_CAPTURE_FPS
        }
        // A fresh capture build always starts full-rate.
        sendIdle = false

        for (pc in livePeerConnections) {
            scope.launch { pc.setIdleFramerate(null) }
        }

        // The enumerating capturer is only needed for the source id and is disposed once the
        // source is running.
        capturer.dispose()

        startCaptureThreadRecycling(videoSource)
        startMotionAdaptiveFramerate(videoSource)

        // Create video track
        val videoTrack = factory.createVideoTrack("screen", videoSource)
        captureVideoTrack = videoTrack
        println("WEBRTC_ENGINE: ✅ Created video track")
        if (System.getProperty("os.name", "").lowercase().contains("mac")) {
            println("WEBRTC_ENGINE: ⚠️  If you don't see frame capture logs, check macOS Screen Recording permissions!")
            println("WEBRTC_ENGINE: → System Settings > Privacy & Security > Screen Recording")
        }
        return videoTrack
    }

    /**
     * macOS only: periodically stops and restarts the capture of [source] so a
     * stalled capture thread recovers. Stops once [source] is no longer the
     * current desktop source.
     */
    private fun startCaptureThreadRecycling(source: VideoDesktopSource) {
        // A previous recycle job is cancelled even on non-mac systems, so a rebuild never leaves
        // two loops running.
        captureRecycleJob?.cancel()
        if (!System.getProperty("os.name", "").lowercase().contains("mac")) return
        captureRecycleJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(DESKTOP_CAPTURE_THREAD_RECYCLE_MS)
                val t0 = System.nanoTime()
                // The stop and start happen under the same lock as stopScreenCapture, so a recycle
                // never runs on a disposed source.
                synchronized(desktopSourceLock) {
                    // The source was stopped or replaced meanwhile.
                    if (desktopSource !== source) return@launch
                    source.stop()
                    source.start()
                }
                val ms = (System.nanoTime() - t0) / 1_000_000
                println("WEBRTC_ENGINE: recycled desktop capture thread in ${ms}ms")
            }
        }
    }

    /**
     * Watches pointer movement and the send counters of the first peer
     * connection: drops sending to the idle framerate on a still screen and
     * restores it on motion. Also applies the quality framerate cap to the
     * capture source.
     */
    private fun startMotionAdaptiveFramerate(source: VideoDesktopSource) {
        captureFramerateJob?.cancel()
        captureFramerateJob = scope.launch(Dispatchers.IO) {
            // Everything except the pointer position is local to this job, so a capture rebuild
            // starts content detection from scratch.
            var lastPointer = pointerLocation()
            var lastActivityAt = System.currentTimeMillis()
            var lastSampleAt = 0L
            var lastCounters: Triple<Long, Long, Long>? = null
            var sampledConnection: DesktopPeerConnection? = null
            var lastKeyFrameAt = 0L
            var heavySamples = 0
            var lastContentMotionAt = lastActivityAt
            var contentWake = false
            while (isActive) {
                // The loop polls every 150 ms. Content sampling, cap application and the idle
                // decision all run from this one loop.
                delay(MOTION_POLL_MS)
                val now = System.currentTimeMillis()
                if (interactiveCapture) {
                    lastActivityAt = now
                    contentWake = false
                }
                // Pointer movement counts as activity.
                val pointer = pointerLocation()
                if (pointer != null && pointer != lastPointer) {
                    lastPointer = pointer
                    lastActivityAt = now
                    contentWake = false
                }
                // Content motion: consecutive samples with heavy average frame
                // size outside a keyframe's recovery window.
                if (now - lastSampleAt >= CONTENT_SAMPLE_MS) {
                    lastSampleAt = now
                    // Only the first live connection is sampled. When it changes, no delta is
                    // computed, because its counters can't be compared with the previous
                    // connection's.
                    val connection = livePeerConnections.firstOrNull()
                    val counters = connection?.sampleSendCounters()
                    val previous = lastCounters
                    if (connection === sampledConnection && previous != null && counters != null) {
                        // The counters are read as frames, bytes and keyframes sent. Deltas are
                        // taken over one sample. For example, 10 frames and 40 000 bytes average 4
                        // 000 bytes per frame, which counts as heavy.
                        val frames = counters.first - previous.first
                        val bytes = counters.second - previous.second
                        val keyFrames = counters.third - previous.third
                        if (keyFrames > 0) lastKeyFrameAt = now
                        // A negative byte delta, or no frames sent, never counts as heavy.
                        val heavy = frames > 0 && bytes >= 0 &&
                            bytes / frames >= CONTENT_HEAVY_AVG_BYTES
                        // Samples taken while any connection is settling after
                        // a restore don't count.
                        val restoreSettling = livePeerConnections.any { pc -> pc.restoreSettling }
                        // The streak resets on any light sample, while any connection is settling
                        // after a restore, and within 6 s of a keyframe.
                        heavySamples =
                            if (heavy && !restoreSettling &&
                                now - lastKeyFrameAt >= CONTENT_KEYFRAME_QUIET_MS
                            ) heavySamples + 1 else 0
                        if (heavySamples >= CONTENT_HEAVY_SAMPLES_REQUIRED) {
                            // While idle, content motion only flags the wake so applySendIdle
                            // records it as the reason. While sending, each receiver is notified
                            // directly.
                            if (sendIdle) contentWake = true else {
                                livePeerConnections.forEach { it.onContentMotion() }
                            }
                            lastActivityAt = now
                            lastContentMotionAt = now
                        }
                    }
                    sampledConnection = connection
                    lastCounters = counters
                }
                val cap = qualityFramerateCap
                // This runs on every poll, but applyCaptureFramerate returns early unless the cap
                // actually changed.
                applyCaptureFramerate(source, cap)
                applySendIdle(
                    idle = now - lastActivityAt >= SEND_IDLE_AFTER_MS,
                    cap = cap,
                    contentWake = contentWake,
                )
                if (now - lastContentMotionAt >= CONTENT_RESTORE_IDLE_MS) {
                    livePeerConnections.forEach { it.restoreAfterMotionSettled() }
                }
            }
        }
    }

    /** Switches every receiver between the idle and the full send framerate
     *  on an actual change only; the capture framerate is left unchanged. */
    private fun applySendIdle(idle: Boolean, cap: Int, contentWake: Boolean = false) {
        // Only a real change touches receivers. Repeated calls from the poll loop are no-ops.
        if (idle == sendIdle) return
        sendIdle = idle
        // Example: with a quality cap of 30 the idle target is 5. With a cap of 3 it stays 3.
        val target = if (idle) min(SEND_IDLE_FRAMERATE, cap) else cap
        // The capture source keeps running at the cap. Only the send framerate reported to the
        // quality controller changes.
        appliedCaptureFramerate = target
        livePeerConnections.forEach {
            scope.launch { it.setIdleFramerate(if (idle) SEND_IDLE_FRAMERATE else null, contentWake) }
        }
        val why = if (idle) "still screen" else if (contentWake) "motion: content" else "motion: pointer"
        println("WEBRTC_ENGINE: send framerate -> ${target}fps ($why, capture unchanged)")
    }

    // Restarts the capture at the new framerate when it changed and the
    // source is still current.
    private fun applyCaptureFramerate(source: VideoDesktopSource, framerate: Int) {
        val t0 = System.nanoTime()
        synchronized(desktopSourceLock) {
            // The capture returns early if it was replaced or stopped meanwhile, or if the
            // framerate is unchanged. A restart costs a stop and start of the capture thread.
            if (desktopSource !== source || capturingFramerate == framerate) return
            source.setFrameRate(framerate)
            source.stop()
            source.start()
            capturingFramerate = framerate
            // While idle, appliedCaptureFramerate keeps the idle target and is not raised to the
            // new capture rate.
            if (!sendIdle) appliedCaptureFramerate = framerate
        }
        val ms = (System.nanoTime() - t0) / 1_000_000
        println("WEBRTC_ENGINE: capture framerate -> ${framerate}fps (restart ${ms}ms)")
    }

    private fun pointerLocation(): Point? =
        runCatching { MouseInfo.getPointerInfo()?.location }.getOrNull()

    private fun restartCaptureAfterMemoryGuard() {
        // This can be invoked from the memory guard after release(). The released flag is checked
        // again after the delay.
        if (released) return
        // With no receivers there is nobody to show the share to, so capture stays stopped.
        if (livePeerConnections.isEmpty()) {
            println("WEBRTC_ENGINE: memory guard — no live peer connection, leaving capture stopped")
            return
        }
        // Repeated guard firings collapse into one pending restart.
        captureRestartJob?.cancel()
        captureRestartJob = scope.launch {
            // Let the released memory settle before rebuilding the capture.
            delay(MEMORY_GUARD_RESTART_DELAY_MS)
            if (released) return@launch
            // Share ended entirely during the delay — don't resurrect a
            // capture track nobody will draw; stay stopped instead.
            if (livePeerConnections.isEmpty()) {
                println("WEBRTC_ENGINE: memory guard — share ended during restart delay, staying stopped")
                return@launch
            }
            val track = try {
                buildDesktopCaptureTrack()
            } catch (t: Throwable) {
                println("WEBRTC_ENGINE: \u274C capture restart failed: ${t.message}")
                return@launch
            }
            // The new track must be swapped into each existing sender. Connections that refuse it
            // are only counted.
            val updated = livePeerConnections.count { it.replaceVideoTrack(track) }
            if (updated > 0) {
                println("WEBRTC_ENGINE: \u2705 capture restarted after memory guard (senders updated=$updated)")
            } else {
                println("WEBRTC_ENGINE: \u26A0\uFE0F capture rebuilt but no sender accepted it; share still dark")
            }
        }
    }

    private fun computeDesktopCaptureProfile(): DesktopCaptureProfile {
        try {
            val environment = GraphicsEnvironment.getLocalGraphicsEnvironment()
            val graphicsDevice = environment.defaultScreenDevice
            val bounds = graphicsDevice.defaultConfiguration.bounds
            val logicalWidth = bounds.width
            val logicalHeight = bounds.height
            // Unknown or empty bounds mean no cap at native size, with the scale floor at 1.0.
            if (logicalWidth <= 0 || logicalHeight <= 0) {
                return DesktopCaptureProfile(maxFrameSize = null, scaleDownByFloor = 1.0)
            }

            val transform = graphicsDevice.defaultConfiguration.defaultTransform
            // A non-positive transform scale is treated as 1.0, so native size falls back to
            // logical size.
            val scaleX = transform.scaleX.takeIf { it > 0.0 } ?: 1.0
            val scaleY = transform.scaleY.takeIf { it > 0.0 } ?: 1.0
            val nativeWidth = alignToEven((logicalWidth * scaleX).roundToInt())
            val nativeHeight = alignToEven((logicalHeight * scaleY).roundToInt())
            if (nativeWidth <= 0 || nativeHeight <= 0) {
                return DesktopCaptureProfile(maxFrameSize = null, scaleDownByFloor = 1.0)
            }

            println(
                "WEBRTC_ENGINE: Desktop logical size ${logicalWidth}x$logicalHeight, " +
                    "physical size ${nativeWidth}x$nativeHeight " +
                    "(scale=${"%.2f".format(scaleX)}x${"%.2f".format(scaleY)})",
            )

            // Worked example: a 5120x2880 display gives an edge scale of 2560/5120 = 0.5 and a
            // pixel scale of sqrt(3686400/14745600) = 0.5, so the capture is 2560x1440. A
            // 2560x1600 display gives an edge scale of 1.0 and a pixel scale of about 0.949, so
            // the capture is 2428x1516.
            val maxEdgeScale = MAX_SCREEN_CAPTURE_EDGE.toDouble() / max(nativeWidth, nativeHeight)
            val maxPixelScale = sqrt(MAX_SCREEN_CAPTURE_PIXELS.toDouble() / (nativeWidth.toDouble() * nativeHeight.toDouble()))
            val captureScale = min(1.0, min(maxEdgeScale, maxPixelScale))
            // Scales within 0.1% of 1 are treated as native, which avoids a near-identical resize.
            if (captureScale >= 0.999) {
                println("WEBRTC_ENGINE: Native desktop size ${nativeWidth}x$nativeHeight already within capture caps")
                return DesktopCaptureProfile(maxFrameSize = null, scaleDownByFloor = 1.0, captureWidth = nativeWidth)
            }

            // The size is truncated, then rounded down to even, so it never exceeds either cap.
            val scaledWidth = alignToEven((nativeWidth * captureScale).toInt())
            val scaledHeight = alignToEven((nativeHeight * captureScale).toInt())
            println(
                "WEBRTC_ENGINE: Native desktop size ${nativeWidth}x$nativeHeight, " +
                    "using scaled capture ${scaledWidth}x$scaledHeight " +
                    "(scale=${"%.2f".format(captureScale)})",
            )
            return DesktopCaptureProfile(maxFrameSize = scaledWidth to scaledHeight, scaleDownByFloor = 1.0, captureWidth = scaledWidth)
        } catch (throwable: Throwable) {
            println("WEBRTC_ENGINE: Failed to compute desktop capture bounds: ${throwable.message}")
            return DesktopCaptureProfile(maxFrameSize = null, scaleDownByFloor = 1.0)
        }
    }

    /**
     * This rounds down to an even number with a floor of 2. For example, 7 gives 6, 1517 gives
     * 1516, and 0 or a negative value gives 2.
     */
    private fun alignToEven(value: Int): Int {
        val safeValue = value.coerceAtLeast(2)
        return safeValue - (safeValue % 2)
    }

    /** No-op on desktop. */
    override fun setScreenCapturePermission(permission: ScreenCapturePermissionData) {
    }

    override suspend fun startAudioCapture(options: AudioCaptureOptions): AudioTrack? {
        if (!options.isEnabled) {
            println("AUDIO_CAPTURE (JVM): audio capture disabled by options; skipping")
            return null
        }

        if (options.microphone) {
            // The microphone option is only logged. System audio is the only source used on
            // desktop.
            println("AUDIO_CAPTURE (JVM): microphone capture is disabled on desktop; using system audio only")
        }

        // Any previous audio capture and pending restart are torn down before a new source is
        // created.
        stopAudioCapture()

        if (options.systemAudio) {
            tryStartSystemAudioCapture()?.let { return it }
            println("AUDIO_CAPTURE (JVM): System audio capture unavailable; audio will not be shared")
        }
        println("AUDIO_CAPTURE (JVM): No audio source available")
        return null
    }

    private fun tryStartSystemAudioCapture(): AudioTrack? {
        // Kept outside the try so a failure disposes what was already created.
        var createdSource: CustomAudioSource? = null
        var createdTrack: AudioTrack? = null
        return try {
            val customSource = CustomAudioSource().also { createdSource = it }
            val audioTrackId = LOCAL_SYSTEM_AUDIO_TRACK_ID
            val audioTrack = factory.createAudioTrack(audioTrackId, customSource).also { createdTrack = it }
            audioTrack.setEnabled(true)
            // If the capturer won't start, the new track and source are disposed here and no
            // fields are set.
            if (!startSystemAudioCapturer(customSource)) {
                runCatching { audioTrack.dispose() }
                runCatching { customSource.dispose() }
                return null
            }

            captureCustomAudioSource = customSource
            captureAudioTrack = audioTrack
            // A fresh successful start clears the backoff.
            systemAudioRestartAttempts = 0
            println("AUDIO_CAPTURE (JVM): ✅ System audio track created (id=$audioTrackId, source=native)")
            audioTrack
        } catch (t: Throwable) {
            println("AUDIO_CAPTURE (JVM): ❌ System audio capture failed: ${t.message}")
            systemAudioCapturer?.stop()
            systemAudioCapturer = null
            createdTrack?.let { runCatching { it.dispose() } }
            createdSource?.let { runCatching { it.dispose() } }
            captureCustomAudioSource = null
            null
        }
    }

    private fun startSystemAudioCapturer(
        customSource: CustomAudioSource,
    ): Boolean {
        val capturer = DesktopSystemAudioCapturer(
            customAudioSource = customSource,
            audioPushMutationLock = audioPushMutationLock,
            onCaptureInterrupted = { reason ->
                println("AUDIO_CAPTURE (JVM): ⚠️ System audio capture interrupted: $reason")
                restartSystemAudioCapture(customSource)
            },
        )
        if (!capturer.start()) return false
        systemAudioCapturer = capturer
        lastSystemAudioStartAt = System.currentTimeMillis()
        return true
    }

    private fun restartSystemAudioCapture(expectedSource: CustomAudioSource) {
        // Restarts only for the current source. An interruption from a source already replaced or
        // stopped is ignored.
        if (released || captureCustomAudioSource !== expectedSource || captureAudioTrack == null) return
        val now = System.currentTimeMillis()
        if (now - lastSystemAudioStartAt > SYSTEM_AUDIO_RESTART_RESET_AFTER_MS) {
            systemAudioRestartAttempts = 0
        }
        // Only one restart loop exists at a time. A new interruption restarts the backoff loop.
        systemAudioRestartJob?.cancel()
        systemAudioRestartJob = scope.launch {
            while (isActive) {
                // The loop retries until a start succeeds or the capture state changes. The
                // attempt count keeps growing across failed attempts.
                val attempt = systemAudioRestartAttempts + 1
                systemAudioRestartAttempts = attempt
                val delayMs = if (attempt <= 3) {
                    SYSTEM_AUDIO_RESTART_DELAY_MS * attempt
                } else {
                    SYSTEM_AUDIO_MAX_RESTART_DELAY_MS
                }
                println("AUDIO_CAPTURE (JVM): 🔁 Restarting system audio capture (attempt $attempt) in ${delayMs}ms")
                delay(delayMs)
                // State is checked again after the delay, because a stop or a new capture may have
                // happened while waiting. The check and the start hold the lock stopAudioCapture
                // takes, so a stop can't come between them.
                synchronized(this@DesktopWebRtcEngine) {
                    if (captureCustomAudioSource !== expectedSource || captureAudioTrack == null || released) {
                        println("AUDIO_CAPTURE (JVM): Skipping system audio restart; capture state changed")
                        return@launch
                    }
                    systemAudioCapturer?.stop()
                    systemAudioCapturer = null
                    if (startSystemAudioCapturer(expectedSource)) {
                        println("AUDIO_CAPTURE (JVM): ✅ System audio capture restarted")
                        return@launch
                    }
                }
                println("AUDIO_CAPTURE (JVM): ❌ System audio restart attempt $attempt failed")
            }
        }
    }

    override val supportsReducedQualityProfile: Boolean
        get() = true

    // Physical pixel size of the default screen, or null when headless or
    // unknown.
    override val localDisplaySizePx: Pair<Int, Int>?
        get() = runCatching {
            if (GraphicsEnvironment.isHeadless()) return@runCatching null
            val conf = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .defaultScreenDevice.defaultConfiguration
            // Logical bounds times the transform scale give physical pixels. For example, 1440x900
            // at scale 2.0 reports 2880x1800.
            val w = (conf.bounds.width * conf.defaultTransform.scaleX).roundToInt()
            val h = (conf.bounds.height * conf.defaultTransform.scaleY).roundToInt()
            if (w > 0 && h > 0) w to h else null
        }.getOrNull()

    // Set while the host asks for the reduced profile; the send framerate is
    // then capped at 8fps on every receiver.
    @Volatile private var reducedRequested: Boolean = false
    override suspend fun setScreenCaptureQuality(profile: VideoQualityProfile) {
        // This is also read by createPeerConnection, so receivers that join later get the same 8
        // fps cap.
        reducedRequested = profile == VideoQualityProfile.Reduced
        val sendFpsCap = if (reducedRequested) REDUCED_MAX_FPS else null
        println("WEBRTC_ENGINE: host requested $profile, send fps cap ${sendFpsCap ?: "none"}")
        livePeerConnections.forEach { pc -> pc.setHostReducedFramerate(sendFpsCap) }
    }

    override fun setInteractiveCapture(enabled: Boolean) {
        // Only a real change is pushed to receivers.
        if (interactiveCapture == enabled) return
        interactiveCapture = enabled
        // While interactive, captures wider than 1920px are sent scaled down
        // to 1920px width.
        val width = desktopCaptureWidth
        // Example: a 2560px capture gives a floor of 2560/1920 ≈ 1.33. Captures of 1920px or less,
        // or turning interactive off, give 1.0.
        val floor = if (enabled && width > INTERACTIVE_MAX_SEND_WIDTH) width.toDouble() / INTERACTIVE_MAX_SEND_WIDTH else 1.0
        println("WEBRTC_ENGINE: interactive capture ${if (enabled) "on (holding full framerate)" else "off"}, send scale floor ${"%.2f".format(floor)} (capture width $width)")
        livePeerConnections.forEach { pc -> scope.launch {
            pc.setInteractiveScaleFloor(floor)
        } }
    }

    override fun setAudioDiagnosticLogCallback(callback: ((String) -> Unit)?) {
        DesktopSystemAudioCapturer.remoteLogCallback = callback
    }

    override fun setByomDiagnosticLogCallback(callback: ((String) -> Unit)?) {
        BYOMDiagnostics.remoteLogCallback = callback
    }

    @Synchronized
    override fun stopAudioCapture() {
        // The restart job is cancelled before the capturer stops, so the stop can't trigger a
        // restart of the source being disposed.
        systemAudioRestartJob?.cancel()
        systemAudioRestartJob = null
        systemAudioRestartAttempts = 0
        systemAudioCapturer?.stop()
        systemAudioCapturer = null

        captureAudioTrack?.let { track ->
            runCatching { track.setEnabled(false) }
            runCatching { track.dispose() }
        }
        captureAudioTrack = null

        captureCustomAudioSource?.let { runCatching { it.dispose() } }
        captureCustomAudioSource = null
    }

    // Captures BYOM speaker audio into its own track; runs on the IO
    // dispatcher.
    override suspend fun startByomSpeakerCapture(): AudioTrack? = withContext(Dispatchers.IO) {
        // If a speaker track already exists, it is returned as-is. The call never creates a second
        // capturer.
        byomSpeakerTrack?.let { return@withContext it }
        val source = CustomAudioSource()
        val trackId = LOCAL_BYOM_SPEAKER_TRACK_ID
        val track = runCatching { factory.createAudioTrack(trackId, source) }.getOrElse {
            println("BYOM_SPEAKER: ❌ could not create audio track: ${it.message}")
            runCatching { source.dispose() }
            return@withContext null
        }
        track.setEnabled(true)
        val capturer = ByomSpeakerCapturer(
            customAudioSource = source,
            audioPushMutationLock = audioPushMutationLock,
            onCaptureInterrupted = { reason ->
                // No auto-restart: panel audio stays off for this session.
                println("BYOM_SPEAKER: ⚠️ capture ended ($reason) — panel audio stopped for this session")
            },
        )
        // If the capturer fails to start, the track and source are disposed and no fields are set,
        // so a later call can try again.
        if (!capturer.start()) {
            runCatching { track.dispose() }
            runCatching { source.dispose() }
            return@withContext null
        }
        byomSpeakerCapturer = capturer
        byomSpeakerSource = source
        byomSpeakerTrack = track
        println("BYOM_SPEAKER: ✅ speaker track created (id=$trackId)")
        track
    }

    override fun stopByomSpeakerCapture() {
        byomSpeakerCapturer?.stop()
        byomSpeakerCapturer = null
        byomSpeakerTrack?.let { track ->
            runCatching { track.setEnabled(false) }
            runCatching { track.dispose() }
        }
        byomSpeakerTrack = null
        byomSpeakerSource?.let { runCatching { it.dispose() } }
        byomSpeakerSource = null
    }

    override fun stopScreenCapture(stopAppInitiatedIosBroadcast: Boolean) {
        // This is released unconditionally, including when no capture was started.
        DisplaySleepInhibitor.release(SHARE_SLEEP_HOLDER)
        captureVideoTrack?.let { runCatching { it.dispose() } }
        captureVideoTrack = null
        // The jobs are cancelled before the lock is taken. A job already inside the lock finishes
        // its stop and start first, and its identity check fails on the next pass.
        captureRecycleJob?.cancel()
        captureRecycleJob = null
        captureFramerateJob?.cancel()
        captureFramerateJob = null
        // A pending memory-guard restart would bring back a capture that was stopped since.
        captureRestartJob?.cancel()
        captureRestartJob = null
        // Stop and dispose under the lock so no recycle or framerate change
        // touches the source while it is being torn down.
        synchronized(desktopSourceLock) {
            desktopSource?.stop()
            desktopSource?.dispose()
            desktopSource = null
        }
    }

    override fun release() {
        // Release is idempotent; only the first call tears anything down.
        if (released) return
        released = true
        // The guard is closed first so it can't fire into a half-released engine.
        runCatching { memoryGuard.close() }
        captureRestartJob?.cancel()
        captureRestartJob = null
        qualityController?.stop()
        qualityController = null
        stopScreenCapture()
        stopAudioCapture()
        stopByomSpeakerCapture()
        // The scope is cancelled only after the stop calls. Coroutines launched during teardown
        // die with it.
        scope.cancel()

        // Tear down the dedicated BYOM factory and its ADM.
        runCatching { byomFactory?.dispose() }; byomFactory = null
        runCatching { byomAdm?.dispose() }; byomAdm = null

        // The main factory is disposed after every track and source created from it, then the
        // recording module it was built on.
        runCatching { factory.dispose() }
        runCatching { recordingAdm.stopRecording() }
        runCatching { recordingAdm.dispose() }
    }

    private fun IceServerConfig.toRtcIceServer(): RTCIceServer {
        val server = RTCIceServer()
        server.urls = urls
        // Null credentials are passed as empty strings.
        server.username = username ?: ""
        server.password = credential ?: ""
        return server
    }

    // One-shot guard for the driver install+retry in getOrCreateByomFactory —
    // a cancelled password prompt must not re-prompt on every reconnect.
    @Volatile private var byomDriverInstallRetried = false

    /**
     * Installs or upgrades the bundled macOS virtual audio drivers in the HAL
     * plug-in directory with a single admin prompt, backing up and removing
     * the previous and legacy driver bundles first. Runs at most once per
     * process.
     */
    object MacosByomAudioInstaller {
        private const val HAL_DIR = "/Library/Audio/Plug-Ins/HAL"
        private const val BACKUP_DIR = "/Users/Shared/sharex_driver_backup"
        // Each marker file holds the SHA-256 of the installed bundle's zip.
        private val DRIVERS = listOf(
            DriverSpec("ShareXAudio.driver", "ShareX Microphone", "$HAL_DIR/.sharex_driver_build", true),
            DriverSpec("ShareXSpeaker.driver", "ShareX Speaker", "$HAL_DIR/.sharex_speaker_build", false),
        )
        private val LEGACY_BUNDLES = listOf("BYOMAudio.driver", "BYOMAudio2.driver")
        /**
         * Set on the first call. Every later call in the process returns true without checking or
         * installing.
         */
        private val ran = AtomicBoolean(false)

        private fun sha256(ins: InputStream): String {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(65536)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            // This produces lowercase hex, 64 characters. The same form is written to the marker
            // file and compared against it.
            return md.digest().joinToString("") { "%02x".format(it) }
        }

        private fun bundledSha(spec: DriverSpec): String? =
            javaClass.classLoader.getResourceAsStream(spec.zipResource)?.use { sha256(it) }

        /**
         * A missing, unreadable or blank marker gives null. That counts as stale and is reported
         * as "unstamped".
         */
        private fun installedSha(spec: DriverSpec): String? =
            runCatching { File(spec.marker).takeIf { it.isFile }?.readText()?.trim() }
                .getOrNull()
                ?.takeIf { it.isNotEmpty() }

        /** Returns false when a required driver is not bundled or its install
         *  failed; true when everything is current or was installed. */
        fun ensureLatestInstalled(diag: (String) -> Unit): Boolean {
            if (!ran.compareAndSet(false, true)) return true
            val shipped = DRIVERS.mapNotNull { spec ->
                val sha = bundledSha(spec)
                if (sha == null) {
                    diag(
                        if (spec.required) {
                            "BYOM_AUDIO: ⚠️ ${spec.zipResource} not bundled — cannot self-install"
                        } else {
                            "BYOM_AUDIO: ${spec.zipResource} not bundled — skipping ${spec.deviceName}"
                        },
                    )
                    null
                } else {
                    spec to sha
                }
            }
            // False only when no required driver is bundled. An optional driver alone is never
            // installed.
            if (shipped.none { (spec, _) -> spec.required }) return false
            val stale = shipped.filter { (spec, sha) ->
                val installed = File(spec.installPath).isDirectory
                val current = installedSha(spec)
                // A driver is current only when its bundle directory exists and the marker matches
                // the bundled zip's hash.
                if (installed && current == sha) {
                    diag("BYOM_AUDIO: ${spec.deviceName} driver up to date (${sha.take(12)}…)")
                    false
                } else if (!installed) {
                    diag("BYOM_AUDIO: ${spec.deviceName} not installed — installing bundled driver")
                    true
                } else {
                    diag("BYOM_AUDIO: ${spec.deviceName} driver is stale (installed=${current ?: "unstamped"}, bundled=${sha.take(12)}…) — upgrading")
                    true
                }
            }
            if (stale.isEmpty()) return true
            return install(stale, diag)
        }

        private fun extract(spec: DriverSpec, diag: (String) -> Unit): File? {
            val zipStream = javaClass.classLoader.getResourceAsStream(spec.zipResource) ?: return null
            val tmpZip = File.createTempFile(spec.bundle.substringBefore('.'), ".zip")
            zipStream.use { input ->
                FileOutputStream(tmpZip).use { input.copyTo(it) }
            }
            val extractDir = Files.createTempDirectory("sharex_audio").toFile()
            val ditto = runCatching {
                // The output is drained before waitFor so ditto can't block on a full pipe. A
                // launch failure reports -1.
                ProcessBuilder("ditto", "-xk", tmpZip.absolutePath, extractDir.absolutePath)
                    .redirectErrorStream(true)
                    .start()
                    .also { it.inputStream.readAllBytes() }
                    .waitFor()
            }.getOrDefault(-1)
            val src = File(extractDir, spec.bundle)
            // Success needs both a zero exit code and the expected bundle directory inside the
            // extract folder.
            if (ditto == 0 && src.isDirectory) return src
            diag("BYOM_AUDIO: ⚠️ ${spec.bundle} extract failed (ditto=$ditto)")
            return null
        }

        private fun install(stale: List<Pair<DriverSpec, String>>, diag: (String) -> Unit): Boolean {
            val pending = stale.mapNotNull { (spec, sha) ->
                extract(spec, diag)?.let { Pending(spec, sha, it) }
            }
            // If a required driver was stale but could not be extracted, the install is abandoned.
            if (pending.none { it.spec.required }) {
                if (stale.any { (spec, _) -> spec.required }) return false
            }
            if (pending.isEmpty()) return true
            // Legacy bundles and the bundles about to be replaced are backed up to BACKUP_DIR and
            // removed. Only bundles that exist are touched.
            val doomed = (LEGACY_BUNDLES + pending.map { it.spec.bundle }).joinToString(" ")
            // Each copy sets root:wheel ownership and writes the hash marker. The steps are
            // chained with &&, so a failed step skips the rest, and coreaudiod is not restarted.
            val copies = pending.joinToString(" && ") { p ->
                "cp -R '${p.extracted.absolutePath}' $HAL_DIR/ && chown -R root:wheel ${p.spec.installPath}" +
                    " && printf '%s' '${p.sha}' > ${p.spec.marker}"
            }
            // Back up and remove the old bundles, copy the new ones, then
            // restart coreaudiod so the devices show up.
            val script = "mkdir -p $BACKUP_DIR; for d in $doomed; do if [ -d $HAL_DIR/\$d ]; then " +
                "cp -R $HAL_DIR/\$d $BACKUP_DIR/ 2>/dev/null; rm -rf $HAL_DIR/\$d; fi; done; " +
                "$copies && killall coreaudiod"
            val names = pending.joinToString(", ") { it.spec.deviceName }
            diag("BYOM_AUDIO: installing $names driver(s) (admin prompt shown)…")
            val osa = runCatching {
                ProcessBuilder(
                    "osascript",
                    "-e",
                    "do shell script \"" + script.replace("\"", "\\\"") +
                        "\" with administrator privileges with prompt \"ShareX needs to install its virtual audio drivers for BYOM audio.\"",
                ).redirectErrorStream(true).start()
            }.getOrNull() ?: return false
            // The output is read to end before waitFor, so a failed run can report its message.
            val output = osa.inputStream.readAllBytes().decodeToString().trim()
            return if (osa.waitFor() == 0) {
                diag("BYOM_AUDIO: ✅ $names driver(s) installed (old drivers backed up to $BACKUP_DIR)")
                // Give coreaudiod time to come back up.
                Thread.sleep(2500L)
                true
            } else {
                diag("BYOM_AUDIO: ⚠️ driver install failed or cancelled: $output")
                // A failed or cancelled prompt counts as success only when no required driver was
                // pending.
                pending.none { it.spec.required }
            }
        }

        private data class DriverSpec(
            val bundle: String,
            val deviceName: String,
            val marker: String,
            val required: Boolean,
        ) {
            val zipResource: String get() = "native/macos/$bundle.zip"
            val installPath: String get() = "$HAL_DIR/$bundle"
        }

        private class Pending(val spec: DriverSpec, val sha: String, val extracted: File)
    }
}

package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSink
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileWriter
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import kotlin.collections.take
import kotlin.io.forEachLine
import kotlin.io.readBytes
import kotlin.io.use

/**
 * Receives remote BYOM audio as PCM and either only logs delivery statistics
 * or pipes the PCM into a native render helper process.
 *
 * Helpers: on Windows `byom_audio_render`; on macOS `byom_pcm_player`, or
 * `byom_aac_server` when the former can't be found; none elsewhere. The helper is launched
 * on the first onData call (once the real sample rate is known) and is
 * relaunched, rate-limited, whenever it is no longer alive.
 */
class BYOMAudioSink(
    /**
     * When true (default), incoming PCM is written to a native render helper's
     * stdin. When false, the sink only LOGS delivery and, once enough audio has
     * arrived, triggers [BYOMPlayoutKicker].
     */
    private val renderViaHelper: Boolean = true,
) : AudioTrackSink {
    // Native render helper process — see [startServer].
    @Volatile private var proc: Process?         = null
    @Volatile private var procStdin: OutputStream? = null

    // Keepwarm helper (byom_mic_keepwarm), started alongside byom_aac_server.
    @Volatile private var keepwarmProc: Process? = null

    // Server launch cooldown: prevents the helper from being launched on every
    // onData call when it keeps exiting (e.g. exit 2 = PCM device missing).
    @Volatile private var lastServerLaunchMs: Long = 0L
    private val SERVER_RELAUNCH_MIN_INTERVAL_MS = 1000L

    // Diagnostics
    private val onDataCallCount  = AtomicLong(0)
    private var windowPeak       = 0
    private var windowAbsSum     = 0L   // abs sum in the current log window for avg level
    private var windowSamples    = 0L
    private val writeFailCount   = AtomicLong(0)
    private val bytesSentToHelper = AtomicLong(0)

    // Delivery-RATE health check. The peak-based silence detector cannot catch
    // SLOW audio: the callbacks still carry real peak values while playback
    // sounds broken. Track calls/sec vs the expected rate
    // (sampleRate / frames per callback) and flag anything under 90%.
    private var rateWindowStartMs = 0L
    private var rateWindowCalls   = 0

    @Volatile private var attachedTrack: AudioTrack? = null

    // Consecutive byom_pcm_player exits with code 2 ('ShareX Microphone' not
    // ready). Reset once a write to the helper succeeds again.
    @Volatile private var pcmDeviceMissingCount = 0

    private val isWindows: Boolean =
        System.getProperty("os.name", "").lowercase().contains("windows")
    private val isMac: Boolean =
        System.getProperty("os.name", "").lowercase().contains("mac")

    private fun fileLog(msg: String) {
        // Echo to stdout, forward to BYOMDiagnostics and append to a debug log
        // file; failures writing the file are ignored.
        println(msg)
        BYOMDiagnostics.forward(msg)
        runCatching {
            val f = if (isWindows) File(System.getProperty("java.io.tmpdir"), "byom_audio_debug.log")
                    else File("/tmp/byom_audio_debug.log")
            FileWriter(f, true).use { it.write("$msg\n") }
        }
    }

    /** Receives decoded PCM from the attached track. Do NOT modify `data`. */
    override fun onData(
        data: ByteArray,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
    ) {
        val callNum = onDataCallCount.incrementAndGet()

        // --- Accumulate peak + avg level for silence detection ---
        val validBytes = minOf(frames * channels * (bitsPerSample / 8), data.size)
        // validBytes is clamped to data.size, so a frame count larger than the buffer never reads
        // past it.
        var i = 0
        // Steps two bytes at a time; an odd trailing byte is never read.
        while (i + 1 < validBytes) {
            // Rebuilds a signed 16-bit little-endian sample. The low byte is masked so its sign
            // bit is not spread, and toShort restores the sign, so bytes 0x00,0x80 give -32768.
            val s = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort().toInt()
            val absS = if (s < 0) -s else s
            if (absS > windowPeak) windowPeak = absS
            windowAbsSum  += absS
            windowSamples += 1L
            i += 2
        }

        // --- First callback and every 500th: level log + silence warning ---
        // "avg" = mean absolute sample level → 0 during silence, climbs with volume.
        if (callNum == 1L || callNum % 500L == 0L) {
            // Mean absolute level; for example, samples 100 and -300 give 400 / 2 = 200.
            val avg     = if (windowSamples > 0) windowAbsSum / windowSamples else 0L
            // A peak below 50 out of 32767 is treated as silence.
            val silence = if (windowPeak < 50) " ⚠️ SILENCE from host" else ""
            val msg = "BYOM_AUDIO RECV#${callNum}: ${sampleRate}Hz ${bitsPerSample}bit ${channels}ch " +
                      "frames=${frames} peak=${windowPeak} avg=${avg} (max 32767)${silence} " +
                      "proc=${proc?.isAlive} sentToHelper=${bytesSentToHelper.get() / 1024}KB " +
                      "writeFails=${writeFailCount.get()}"
            fileLog(msg)

            // Reset accumulators for the next log window
            windowPeak   = 0
            windowAbsSum = 0L
            windowSamples = 0L
        }

        // --- Delivery-RATE health check (every ~15s) ---
        // Expected calls/sec = sampleRate / frames.
        val nowMs = System.currentTimeMillis()
        rateWindowCalls++
        if (rateWindowStartMs == 0L) {
            // The first call only opens the window, but it has already been counted in
            // rateWindowCalls.
            rateWindowStartMs = nowMs
        } else if (nowMs - rateWindowStartMs >= 15_000L) {
            val callsPerSec   = rateWindowCalls * 1000.0 / (nowMs - rateWindowStartMs)
            // coerceAtLeast(1) keeps a zero frame count from dividing by zero. For example, 48000
            // Hz with 480 frames expects 100 calls/s, and 85 calls/s gives 85%, which is flagged
            // SLOW.
            val expectedPerSec = sampleRate.toDouble() / frames.coerceAtLeast(1)
            val pct = (callsPerSec / expectedPerSec * 100).toInt()
            val health = if (pct < 90) "⚠️ SLOW — audio will sound broken" else "ok"
            fileLog(
                "BYOM_AUDIO: delivery rate %.1f/s of expected %.0f/s (%d%%, %s)".format(
                    callsPerSec, expectedPerSec, pct, health,
                )
            )
            rateWindowStartMs = nowMs
            rateWindowCalls   = 0
        }

        if (!renderViaHelper) {
            // Logging-only mode: nothing is written to a helper. On the 200th
            // callback, run the registered playout kick (if any), ignoring failures.
            if (callNum == 200L) {
                // The kick runs only on exactly the 200th call, never again.
                BYOMPlayoutKicker.kick?.let { it.runCatching { invoke() } }
            }
            return
        }

        // ── Launch/relaunch server if needed ──────────────────────────────────
        // Respect a minimum interval between launches to avoid rapid-fire relaunches
        // when the helper exits right away. The helpers exist only for Windows and macOS.
        if (proc?.isAlive != true && (isWindows || isMac)) {
            val nowMs = System.currentTimeMillis()
            if (nowMs - lastServerLaunchMs >= SERVER_RELAUNCH_MIN_INTERVAL_MS) {
                // The timestamp is set before the launch, so a missing binary or a failed start is
                // also retried at most once per second.
                lastServerLaunchMs = nowMs
                startServer(sampleRate, channels)
            }
        }

        // ── Write PCM to the native render helper ─────────────────────────────
        val stdin = procStdin ?: return
        runCatching {
            // Writes go into a 64 KB buffer. At 48000 Hz stereo 16-bit with 480 frames, each call
            // is 1920 bytes, so ten calls are 19200 bytes and the periodic flush is what actually
            // delivers them.
            stdin.write(data, 0, validBytes)
            bytesSentToHelper.addAndGet(validBytes.toLong())
            // Flush every 10th callback.
            if (callNum % 10L == 0L) stdin.flush()

            // If the PCM device missing counter was non-zero and a flush just reached a live
            // helper, the device appeared — reset it and log the recovery. A write alone only
            // fills the buffer.
            if (pcmDeviceMissingCount > 0 && callNum % 10L == 0L && proc?.isAlive == true) {
                pcmDeviceMissingCount = 0
                fileLog("BYOM_AUDIO: ✅ 'ShareX Microphone' now accepting audio — mic recovered")
            }
        }.onFailure { e ->
            val n = writeFailCount.incrementAndGet()
            if (n == 1L || n % 100L == 0L) {
                fileLog("BYOM_AUDIO: write to server failed (#$n): ${e.message}")
            }
            // Clearing both makes the next onData see no live helper, so it relaunches after the
            // cooldown.
            proc  = null
            procStdin = null
            // Server will be relaunched on next onData call (lastServerLaunchMs guard applies)
        }
    }

    /**
     * The lock plus the isAlive recheck below stop two concurrent callers from starting two
     * helpers.
     */
    @Synchronized
    private fun startServer(sampleRate: Int, channels: Int) {
        if (proc?.isAlive == true) return

        // Windows: byom_audio_render is compiled from its C# source on demand and
        // gets our own pid via --exclude-pid. Elsewhere: prefer byom_pcm_player,
        // fall back to byom_aac_server. All take sample rate and channel count.
        var usingPcmPlayer = false
        val serverCmd: List<String>? = if (isWindows) {
            // A null from compilation leaves serverCmd null, which is reported as not found below.
            WindowsCsHelper.getOrCompile("native/windows/BYOMAudioRender.cs", "byom_audio_render") { msg -> fileLog(msg) }
                ?.let { listOf(it, sampleRate.toString(), channels.toString(),
                    "--exclude-pid", ProcessHandle.current().pid().toString()) }
        } else {
            val player = serverBinaryPath("byom_pcm_player")
            if (player != null) {
                usingPcmPlayer = true
                listOf(player, sampleRate.toString(), channels.toString())
            } else {
                serverBinaryPath()?.let { listOf(it, sampleRate.toString(), channels.toString()) }
            }
        }

        // Derived from the same flags used to build serverCmd, so log lines name the helper that
        // was actually tried.
        val binaryName = when {
            isWindows      -> "byom_audio_render"
            usingPcmPlayer -> "byom_pcm_player"
            else           -> "byom_aac_server"
        }

        if (serverCmd == null) {
            fileLog("BYOM_AUDIO: ❌ $binaryName binary not found")
            return
        }

        val serverProc = runCatching {
            ProcessBuilder(serverCmd).start()
        }.getOrElse { e ->
            fileLog("BYOM_AUDIO: ❌ Failed to launch $binaryName: ${e.message}")
            return
        }

        proc      = serverProc
        procStdin = BufferedOutputStream(serverProc.outputStream, 65536)

        // Forward server stderr to fileLog for diagnostics
        Thread {
            serverProc.errorStream.bufferedReader().forEachLine { line ->
                fileLog("BYOM_SERVER: $line")
            }
        }.also { it.isDaemon = true }.start()

        // Watch for server exit.
        // byom_pcm_player exit(2) = PCM render device ("ShareX Microphone") not ready.
        val isPcm = usingPcmPlayer
        // Runs on another thread after the helper exits. The meaning of exit code 2 depends on
        // isPcm, which is captured at launch.
        serverProc.onExit().thenAccept {
            val exitCode = it.exitValue()
            when {
                // Clean exit — nothing to report.
                exitCode == 0 -> Unit
                // PCM device not ready yet; the next onData call relaunches the helper.
                exitCode == 2 && isPcm -> {
                    // Counts from the exit callback; onData resets it to 0 after the next
                    // successful write.
                    pcmDeviceMissingCount++
                    if (pcmDeviceMissingCount == 1 || pcmDeviceMissingCount % 5 == 0) {
                        fileLog("BYOM_AUDIO: ⚠️ 'ShareX Microphone' not ready yet (byom_pcm_player exited, attempt " +
                                "${pcmDeviceMissingCount}) — retrying; mic will be silent until it appears")
                    }
                }
                exitCode == 2 -> {
                    // No virtual audio cable render device found: log only.
                    fileLog("BYOM_AUDIO: ❌ no virtual audio cable on this machine — install " +
                            "VB-Audio Virtual Cable (or any render device named 'BYOM'); IFP mic " +
                            "audio has nowhere to go until then")
                }
                else -> {
                    // Any other non-zero exit is an unexpected termination.
                    fileLog("BYOM_AUDIO: ⚠️ $binaryName exited unexpectedly (code $exitCode)")
                }
            }
        }

        fileLog("BYOM_AUDIO: ✅ $binaryName started pid=${serverProc.pid()} at ${sampleRate}Hz ${channels}ch")

        // The mic keepwarm helper only accompanies byom_aac_server.
        if (!isWindows && !usingPcmPlayer) startKeepwarm()
    }

    /**
     * Locate an executable native helper binary by name. Looks next to the JAR
     * and up to two directories above it, then in ~/.sharex and /tmp, and
     * finally extracts a copy bundled in the JAR's native/macos/ resources.
     */
    private fun serverBinaryPath(name: String = "byom_aac_server"): String? {
        // Directory containing the running JAR
        val jarDir = runCatching {
            // Wrapped because the code source may have no usable file location; a failure simply
            // skips the JAR-relative candidates.
            File(BYOMAudioSink::class.java.protectionDomain.codeSource.location.toURI())
                .parentFile
        }.getOrNull()

        // The candidates are the JAR directory, its parent and its grandparent. A null parent
        // leaves just the name, which resolves against the working directory.
        jarDir?.let { dir ->
            listOf(
                File(dir, name),
                File(dir.parentFile, name),
                File(dir.parentFile?.parentFile, name),
            )
                .firstOrNull { it.canExecute() }
                ?.let { return it.absolutePath }
        }

        // ~/.sharex/
        val homeCopy = File(System.getProperty("user.home"), ".sharex/$name")
        if (homeCopy.canExecute()) return homeCopy.absolutePath

        // /tmp/
        val tmpCopy = File("/tmp/$name")
        // Unlike the home directory, a /tmp copy is only used when the current user owns it and
        // others cannot write to it.
        if (tmpCopy.canExecute() && isOwnedByCurrentUser(tmpCopy)) return tmpCopy.absolutePath

        return extractBundledHelper(name)
    }

    /**
     * True when [f] itself (not a link target) belongs to the current user and
     * cannot be written by other users.
     */
    private fun isOwnedByCurrentUser(f: File): Boolean = runCatching {
        val path = f.toPath()
        // NOFOLLOW_LINKS judges the link itself, not the file it points to.
        val owner = Files.getOwner(path, LinkOption.NOFOLLOW_LINKS)
        val me = path.fileSystem.userPrincipalLookupService
            .lookupPrincipalByName(System.getProperty("user.name"))
        // Where POSIX attributes are unsupported, the lookup throws and the result is false.
        owner == me &&
            PosixFilePermission.OTHERS_WRITE !in Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS)
    }.getOrDefault(false)

    /**
     * Extracts a helper bundled in the JAR's native/macos/ resources into
     * <java.io.tmpdir>/sharex-audio-helpers and returns its absolute path, or
     * {@code null} when the resource is absent or extraction fails. A sidecar
     * `.binhash` file holds a short SHA-256 prefix of the bundled bytes; when it
     * matches and the cached copy is executable, the cached copy is reused.
     */
    private fun extractBundledHelper(name: String): String? {
        val resourcePath = "native/macos/$name"
        val stream = this::class.java.classLoader.getResourceAsStream(resourcePath) ?: run {
            fileLog("BYOM_AUDIO: ⚠️ $name is not bundled in this build")
            return null
        }
        val bytes = stream.use { it.readBytes() }
        // The first 8 digest bytes give a 16-character hex stamp.
        val bundledHash = MessageDigest.getInstance("SHA-256").digest(bytes)
            .take(8).joinToString("") { "%02x".format(it) }
        val outDir = File(System.getProperty("java.io.tmpdir"), "sharex-audio-helpers")
        val out = File(outDir, name)
        val stamp = File(outDir, "$name.binhash")
        // The cached copy is reused only when it, its stamp and the directory are all owned by the
        // current user and the stamp matches.
        if (out.canExecute() && stamp.isFile &&
            isOwnedByCurrentUser(outDir) && isOwnedByCurrentUser(out) && isOwnedByCurrentUser(stamp) &&
            runCatching { stamp.readText().trim() }.getOrNull() == bundledHash) {
            return out.absolutePath
        }
        return runCatching {
            outDir.mkdirs()
            // A failed check throws inside runCatching, so extraction returns null.
            check(isOwnedByCurrentUser(outDir)) { "$outDir is not owned by the current user" }
            out.delete()   // write to a fresh file rather than over the old one
            out.writeBytes(bytes)
            // Only the owner gets execute permission.
            out.setExecutable(true, true)
            // The stamp is written last, so an interrupted extraction leaves a mismatched stamp
            // and is redone next time.
            stamp.writeText(bundledHash)
            fileLog("BYOM_AUDIO: extracted bundled $name to $out (${bytes.size} bytes)")
            out.absolutePath
        }.getOrElse { e ->
            fileLog("BYOM_AUDIO: ⚠️ could not extract bundled $name: ${e.message}")
            null
        }
    }

    /**
     * Launch byom_mic_keepwarm, a helper that keeps the ShareX Microphone
     * device in use between render-helper restarts. Its stderr is forwarded
     * to the log.
     */
    private fun startKeepwarm() {
        // Does nothing while a keepwarm helper from an earlier launch is still alive.
        if (keepwarmProc?.isAlive == true) return
        val path = serverBinaryPath("byom_mic_keepwarm") ?: run {
            fileLog("BYOM_AUDIO: ⚠️ byom_mic_keepwarm not found — driver reconnect churn possible")
            return
        }
        runCatching {
            ProcessBuilder(listOf(path)).start()
        }.onSuccess { kw ->
            keepwarmProc = kw
            Thread {
                kw.errorStream.bufferedReader().forEachLine { line ->
                    fileLog("BYOM_KEEPWARM: $line")
                }
            }.also { it.isDaemon = true }.start()
            fileLog("BYOM_AUDIO: ✅ byom_mic_keepwarm started pid=${kw.pid()}")
        }.onFailure { e ->
            fileLog("BYOM_AUDIO: ⚠️ keepwarm launch failed: ${e.message}")
        }
    }

    /**
     * Attach this sink to [track], detaching it from the previously attached track.
     */
    fun attachTo(track: AudioTrack) {
        // Removing from the old track first means attaching to the same track again does not add
        // the sink twice.
        attachedTrack?.removeSink(this)
        track.addSink(this)
        attachedTrack = track
    }

    fun release() {
        attachedTrack?.removeSink(this)
        attachedTrack = null
        // Stdin is closed before destroy, so buffered PCM is flushed and the helper sees end of
        // input first.
        procStdin?.also { runCatching { it.close()   } }
        proc?.also       { runCatching { it.destroy() } }
        keepwarmProc?.also { runCatching { it.destroy() } }
        proc         = null
        procStdin    = null
        keepwarmProc = null
    }
}

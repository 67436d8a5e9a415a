package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.CustomAudioSource
import java.io.BufferedInputStream
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.io.PrintWriter
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Desktop system audio capturer using native platform helpers.
 *
 * **macOS**: Compiles a Swift helper via `swiftc` (Xcode Command Line Tools).
 * The Swift source is embedded as a classpath resource at
 * `native/macos/SystemAudioCapture.swift` and the compiled binary is cached by
 * source hash in the OS temp dir.
 *
 * **Windows**: Compiles a C# helper at runtime via [WindowsCsHelper].
 *
 * Raw Int16 PCM is read from the helper's stdout and pushed to WebRTC's
 * [CustomAudioSource].
 *
 * ## Audio format
 * - 48 kHz, mono, 16-bit signed LE.
 *
 * ## Loopback safety
 * The helper is started with `--exclude-pid` set to this JVM's own PID.
 */
class DesktopSystemAudioCapturer(
    private val customAudioSource: CustomAudioSource,
    /**
     * Lock held by the reader for each push and briefly taken by [stop], so
     * stopping cannot overlap a `pushAudio` call.
     */
    private val audioPushMutationLock: Any = Any(),
    private val onCaptureInterrupted: ((String) -> Unit)? = null
) {
    private var captureProcess: Process? = null
    private var readerThread: Thread? = null
    private var stderrThread: Thread? = null
    private val keepReading = AtomicBoolean(false)

    companion object {
        const val SAMPLE_RATE = 48_000
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
        const val BYTES_PER_SAMPLE = BITS_PER_SAMPLE / 8

        /** How often to log push stats (ms). */
        private const val STATS_LOG_INTERVAL_MS = 4000L

        /** Delay before the first pushAudio. */
        private const val INITIAL_PUSH_DELAY_MS = 150L

        /** Reused PCM frame buffers avoid a 960-byte allocation every 10 ms. */
        private const val FRAME_POOL_SIZE = 12

        /** Gap that indicates the helper or JVM delayed a 10 ms PCM frame. */
        private const val PUSH_GAP_WARN_NS = 40_000_000L

        /** Frames of read-ahead buffering on the helper's stdout. */
        private const val READ_AHEAD_FRAMES = 5

        /** Optional remote log sink. */
        @Volatile
        var remoteLogCallback: ((String) -> Unit)? = null

        /** File-based log. Lazy init, crash-safe. */
        private val logWriter: PrintWriter? by lazy {
            try {
                val dir = File(System.getProperty("java.io.tmpdir"), "sharex-audio-helpers")
                dir.mkdirs()
                val logFile = File(dir, "desktop_audio_capturer.log")
                // append=false truncates the log on each JVM run. If the file cannot be opened,
                // logWriter is null and logging continues to stdout only.
                val writer = PrintWriter(FileWriter(logFile, false), true) // append=false, autoFlush
                writer.println("=== DesktopSystemAudioCapturer log started ===")
                writer
            } catch (_: Exception) { null }
        }

        /** Log to stdout, the log file and the remote callback. */
        internal fun log(msg: String) {
            println(msg)
            // Each sink is wrapped separately so a failing file write or callback never stops the
            // others or throws to the caller.
            runCatching { logWriter?.println(msg) }
            runCatching { remoteLogCallback?.invoke(msg) }
        }
    }

    /**
     * Start capturing system audio.
     * @return `true` on success; `false` if the capturer failed to start.
     */
    fun start(): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        return when {
            // Java reports "Mac OS X" on macOS, which lowercases to contain "mac".
            os.contains("mac") || os.contains("darwin") -> startMacOSCapture()
            os.contains("windows") -> startWindowsCapture()
            else -> {
                log(
                    "SYSTEM_AUDIO_CAPTURER (Desktop): " +
                        "Native system audio capture is not yet supported on ${System.getProperty("os.name")}. " +
                        "macOS 12.3+ and Windows 10+ are supported."
                )
                return false
            }
        }
    }

    // ── macOS implementation ──────────────────────────────────────────────

    private fun startMacOSCapture(): Boolean {
        val helperPath = getOrCompileMacOSHelper()
        if (helperPath == null) {
            log(
                "SYSTEM_AUDIO_CAPTURER (macOS): Failed to prepare audio capture helper. " +
                    "Ensure Xcode Command Line Tools are installed: xcode-select --install"
            )
            return false
        }

        cleanupStaleMacOSHelpers(helperPath)

        return try {
            val process = ProcessBuilder(
                helperPath,
                "--exclude-pid",
                ProcessHandle.current().pid().toString()
            )
                .redirectErrorStream(false)
                .start()
            // The process is stored before the threads start, so the stop() in the catch block can
            // still kill it if thread creation fails.
            captureProcess = process

            // Drain stderr in background to prevent pipe block.
            stderrThread = Thread(
                {
                    process.errorStream.bufferedReader().forEachLine { line ->
                        log("SYSTEM_AUDIO_CAPTURER (macOS): $line")
                    }
                },
                "SystemAudioCapture-stderr"
            ).apply { isDaemon = true; start() }

            keepReading.set(true)
            readerThread = Thread(
                {
                    readAndPushAudio(process.inputStream)
                },
                "SystemAudioCapture-reader"
            ).apply { priority = 9; isDaemon = true; start() }

            log("SYSTEM_AUDIO_CAPTURER (macOS): Native capture process started (pid=${process.pid()})")
            true
        } catch (e: Exception) {
            log("SYSTEM_AUDIO_CAPTURER (macOS): Failed to start capture process: ${e.message}")
            // stop() also releases the process and any threads already started before the failure.
            stop()
            false
        }
    }

    private fun cleanupStaleMacOSHelpers(helperPath: String) {
        try {
            val process = ProcessBuilder("pgrep", "-f", helperPath)
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            // Output is read to the end before waitFor(), so a full pipe cannot block the child.
            runCatching { process.waitFor() }

            val currentPid = ProcessHandle.current().pid()
            val stalePids = output.lineSequence()
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { it > 0 && it != currentPid }
                .toList()
            if (stalePids.isEmpty()) return

            log("SYSTEM_AUDIO_CAPTURER (macOS): Found stale helper process(es) $stalePids; terminating")
            stalePids.forEach { pid ->
                ProcessHandle.of(pid).ifPresent { handle ->
                    runCatching { handle.destroy() }
                    // A normal termination is requested first; only a process that is still alive
                    // after 40 ms is force-killed.
                    Thread.sleep(40)
                    if (handle.isAlive) runCatching { handle.destroyForcibly() }
                }
            }
        } catch (e: Exception) {
            log("SYSTEM_AUDIO_CAPTURER (macOS): Stale-helper cleanup skipped: ${e.message}")
        }
    }

    /**
     * Extracts the Swift source from the classpath, compiles it with `swiftc`
     * if needed, and returns the binary path. Compiled output is cached by
     * source hash in the OS temp dir.
     */
    private fun getOrCompileMacOSHelper(): String? {
        return try {
            val resourcePath = "native/macos/SystemAudioCapture.swift"
            val swiftSource = this::class.java.classLoader
                ?.getResourceAsStream(resourcePath)
                ?.bufferedReader()
                ?.readText()
                ?: run {
                    log("SYSTEM_AUDIO_CAPTURER (macOS): Swift source not found in resources")
                    return null
                }

            // The first 8 bytes of the SHA-256 digest become 16 hex characters. Any change to the
            // embedded source produces a different value, which forces a recompile.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(swiftSource.toByteArray())
                .take(8)
                .joinToString("") { "%02x".format(it) }

            val cacheDir = File(System.getProperty("java.io.tmpdir"), "sharex-audio-helpers").also { it.mkdirs() }
            val binaryFile = File(cacheDir, "system_audio_capture")
            val hashFile = File(cacheDir, "system_audio_capture.hash")

            if (binaryFile.exists()
                && binaryFile.canExecute()
                && hashFile.exists()
                && hashFile.readText().trim() == hash
            ) {
                log("SYSTEM_AUDIO_CAPTURER (macOS): Using cached helper at $binaryFile")
                return binaryFile.absolutePath
            }

            // Write Swift source and compile.
            val sourceFile = File(cacheDir, "SystemAudioCapture.swift")
            sourceFile.writeText(swiftSource)

            log("SYSTEM_AUDIO_CAPTURER (macOS): Compiling audio capture helper...")
            val compile = ProcessBuilder(
                "swiftc", "-O",
                "-o", binaryFile.absolutePath,
                sourceFile.absolutePath
            )
                .redirectErrorStream(true)
                .start()
            // Compiler output is drained before waitFor() so that verbose diagnostics cannot fill
            // the pipe and stall swiftc.
            val compileOutput = compile.inputStream.bufferedReader().readText()
            val rc = compile.waitFor()
            // The temporary source is deleted whether or not compilation succeeded.
            sourceFile.delete()

            if (rc != 0) {
                log("SYSTEM_AUDIO_CAPTURER (macOS): swiftc compilation failed (exit=$rc):\n$compileOutput")
                return null
            }

            // The hash is written only after a successful compile, so a failed build never leaves
            // a matching hash next to a stale binary.
            hashFile.writeText(hash)
            log("SYSTEM_AUDIO_CAPTURER (macOS): Helper compiled successfully at $binaryFile")
            binaryFile.absolutePath
        } catch (e: Exception) {
            log("SYSTEM_AUDIO_CAPTURER (macOS): Helper preparation failed: ${e.message}")
            null
        }
    }

    // ── Windows implementation ────────────────────────────────────────────

    private fun startWindowsCapture(): Boolean {
        val helperPath = getOrCompileWindowsHelper()
        if (helperPath == null) {
            log(
                "SYSTEM_AUDIO_CAPTURER (Windows): Failed to prepare audio capture helper. " +
                    "Ensure .NET Framework is installed (ships with Windows 10+)."
            )
            return false
        }

        cleanupStaleWindowsHelpers(helperPath)

        return try {
            val process = ProcessBuilder(
                helperPath,
                "--exclude-pid",
                ProcessHandle.current().pid().toString()
            )
                .redirectErrorStream(false)
                .start()
            captureProcess = process

            stderrThread = Thread(
                {
                    process.errorStream.bufferedReader().forEachLine { line ->
                        log("SYSTEM_AUDIO_CAPTURER (Windows): $line")
                    }
                },
                "SystemAudioCapture-stderr"
            ).apply { isDaemon = true; start() }

            keepReading.set(true)
            readerThread = Thread(
                {
                    readAndPushAudio(process.inputStream)
                },
                "SystemAudioCapture-reader"
            ).apply { priority = 9; isDaemon = true; start() }

            log("SYSTEM_AUDIO_CAPTURER (Windows): Native capture process started (pid=${process.pid()})")
            true
        } catch (e: Exception) {
            log("SYSTEM_AUDIO_CAPTURER (Windows): Failed to start capture process: ${e.message}")
            stop()
            false
        }
    }

    private fun cleanupStaleWindowsHelpers(helperPath: String) {
        try {
            val name = File(helperPath).name
            // /NH removes the header row and /FO CSV makes the output split cleanly on commas.
            val process = ProcessBuilder("tasklist", "/FI", "IMAGENAME eq $name", "/FO", "CSV", "/NH")
                .redirectErrorStream(true)
                .start()
            val output = process.inputStream.bufferedReader().readText()
            runCatching { process.waitFor() }

            val currentPid = ProcessHandle.current().pid()
            val stalePids = output.lineSequence()
                .filter { it.contains(name) }
                .mapNotNull { line ->
                    val parts = line.split(",")
                    // Rows look like "name.exe","1234",...; the second field, with its quotes
                    // trimmed, is the PID. Lines that do not contain the image name, such as a
                    // no-match notice, are skipped.
                    if (parts.size >= 2) parts[1].trim('"', ' ').toLongOrNull() else null
                }
                .filter { it > 0 && it != currentPid }
                .toList()
            if (stalePids.isEmpty()) return

            log("SYSTEM_AUDIO_CAPTURER (Windows): Found stale helper process(es) $stalePids; terminating")
            stalePids.forEach { pid ->
                ProcessHandle.of(pid).ifPresent { handle ->
                    runCatching { handle.destroy() }
                    Thread.sleep(40)
                    if (handle.isAlive) runCatching { handle.destroyForcibly() }
                }
            }
        } catch (e: Exception) {
            log("SYSTEM_AUDIO_CAPTURER (Windows): Stale-helper cleanup skipped: ${e.message}")
        }
    }

    /**
     * Compiles the Windows C# helper at runtime and returns the binary path.
     */
    private fun getOrCompileWindowsHelper(): String? {
        return WindowsCsHelper.getOrCompile(
            "native/windows/SystemAudioCapture.cs",
            "system_audio_capture",
            Companion::log
        )
    }

    // ── Shared reader ─────────────────────────────────────────────────────

    private fun readAndPushAudio(inputStream: InputStream) {
        // 48000 Hz * 1 channel * 2 bytes/sample * 0.010 s/frame = 960 bytes/frame.
        val pcmFrameBytes = (SAMPLE_RATE * CHANNELS * BYTES_PER_SAMPLE) / 100
        val buffer = ByteArray(pcmFrameBytes)
        // Frames rotate through 12 buffers, so a buffer handed to pushAudio is not overwritten
        // until 12 frames (about 120 ms) later.
        val framePool = Array(FRAME_POOL_SIZE) { ByteArray(pcmFrameBytes) }
        var framePoolIndex = 0
        var offset = 0
        var frameCount = 0L
        var diagStartMs = System.currentTimeMillis()
        // Why the reader exited while capture was still wanted.
        var interruptionReason: String? = null
        var lastPushAtNs = 0L
        var framesAboveSilence = 0L
        var diagPeak: Short = 0
        // 960 × 5 = 4800 bytes of read-ahead.
        val buffered = BufferedInputStream(inputStream, pcmFrameBytes * READ_AHEAD_FRAMES)

        // Wait before the first push (see INITIAL_PUSH_DELAY_MS).
        runCatching { Thread.sleep(INITIAL_PUSH_DELAY_MS) }
        // A stop() during the initial delay ends the reader without pushing anything and without
        // reporting an interruption.
        if (!keepReading.get()) return

        while (keepReading.get()) {
            val bytesRead = try {
                // Reads fill the buffer from `offset`, so short reads from the pipe build up into
                // one full 960-byte frame before anything is pushed. The requested length is never
                // zero, so a result of 0 or less here means EOF.
                buffered.read(buffer, offset, pcmFrameBytes - offset)
            } catch (e: Throwable) {
                // Process stream dropped; unexpected while capture is still wanted.
                if (keepReading.get()) {
                    interruptionReason = "read() threw ${e.message}"
                    log("SYSTEM_AUDIO_CAPTURER (Desktop): $interruptionReason; stopping")
                }
                break
            }

            if (bytesRead <= 0) {
                // EOF — capture process exited. Unexpected only if we still wanted capture.
                if (keepReading.get()) {
                    interruptionReason = "capture process ended (EOF)"
                    log("SYSTEM_AUDIO_CAPTURER (Desktop): Capture process ended (EOF)")
                }
                break
            }

            offset += bytesRead

            if (offset >= pcmFrameBytes) {
                if (!keepReading.get()) break

                // A full frame is 960 bytes, giving 480 samples.
                val samples = offset / BYTES_PER_SAMPLE
                // Copying into the pool slot frees `buffer` for the next read while the pushed
                // frame keeps its own bytes.
                val framePcm = framePool[framePoolIndex]
                System.arraycopy(buffer, 0, framePcm, 0, offset)
                var stopDuringPush = false

                try {
                    // The keepReading check is repeated under the lock because stop() clears it
                    // before taking this lock; a push therefore either finishes before stop()
                    // proceeds or is skipped.
                    synchronized(audioPushMutationLock) {
                        if (!keepReading.get()) {
                            stopDuringPush = true
                        } else {
                            // Push Int16 PCM to WebRTC's CustomAudioSource.
                            customAudioSource.pushAudio(
                                framePcm,
                                BITS_PER_SAMPLE,
                                SAMPLE_RATE,
                                CHANNELS,
                                samples
                            )
                        }
                    }
                    if (stopDuringPush) break
                } catch (e: Throwable) {
                    if (keepReading.get()) {
                        interruptionReason = "pushAudio failed: ${e.message}"
                        log("SYSTEM_AUDIO_CAPTURER (Desktop): $interruptionReason")
                    }
                    break
                }
                frameCount++
                offset = 0
                // This wraps 11 back to 0.
                framePoolIndex = (framePoolIndex + 1) % FRAME_POOL_SIZE

                // Level diagnostic: peak absolute Int16 sample in this block.
                var blockPeak: Short = 0
                var i = 0
                while (i < framePcm.size - 1) {
                    // The infix `and` and `shl` bind left to right, so each byte is masked before
                    // the shift; byte i is the low half and byte i+1 the high half, decoding
                    // little-endian Int16.
                    val s = ((framePcm[i + 1].toInt() and 0xFF shl 8) or (framePcm[i].toInt() and 0xFF)).toShort()
                    val a = if (s < 0) (-s).toShort() else s
                    if (a > blockPeak) blockPeak = a
                    i += 2
                }
                // Any non-zero sample marks the frame as non-silent.
                if (blockPeak > 0) framesAboveSilence++
                if (blockPeak > diagPeak) diagPeak = blockPeak

                val nowNs = System.nanoTime()
                if (lastPushAtNs != 0L) {
                    val gapNs = nowNs - lastPushAtNs
                    // 40 ms equals four frame periods between consecutive pushes.
                    if (gapNs > PUSH_GAP_WARN_NS) {
                        log("SYSTEM_AUDIO_CAPTURER (Desktop): push gap ${"%.1f".format(gapNs / 1_000_000.0)}ms")
                    }
                }
                lastPushAtNs = nowNs

                val now = System.currentTimeMillis()
                if (now - diagStartMs >= STATS_LOG_INTERVAL_MS) {
                    // frameCount is cumulative since start, while peak and nonSilent reset every
                    // interval.
                    log(
                        "SYSTEM_AUDIO_CAPTURER (Desktop): pushed $frameCount frames (10ms each), " +
                            "nonSilent=$framesAboveSilence peak=$diagPeak"
                    )
                    diagPeak = 0
                    framesAboveSilence = 0
                    diagStartMs = now
                }
            }
        }

        // Report an unexpected exit while capture was still wanted. A deliberate
        // stop() clears keepReading first, so it will NOT reach this branch.
        if (keepReading.get()) {
            // keepReading is cleared before the callback runs, so a later stop() finds nothing
            // still reading. The callback runs on the reader thread.
            val reason = interruptionReason ?: "unknown interruption"
            keepReading.set(false)
            onCaptureInterrupted?.invoke(reason)
        }
    }

    /**
     * Stop capturing and release all resources.
     * Safe to call multiple times.
     */
    fun stop() {
        keepReading.set(false)
        // Taking the lock waits out any push already in progress. Because keepReading is already
        // false, no new push can start after this point.
        synchronized(audioPushMutationLock) {
            // No-op. Waits for an in-flight push to finish; the reader then sees
            // keepReading=false and exits.
        }

        captureProcess?.let {
            // Killing the helper closes its stdout, which unblocks the reader with EOF or an
            // exception. keepReading is false by then, so no interruption is reported.
            runCatching { it.destroyForcibly() }
            runCatching { it.waitFor() }
        }
        captureProcess = null

        readerThread?.let {
            // The join timeouts are bounded, so stop() returns even if a thread fails to exit.
            runCatching { it.join(500) }
        }
        readerThread = null

        stderrThread?.let {
            runCatching { it.join(200) }
        }
        stderrThread = null

        log("SYSTEM_AUDIO_CAPTURER (Desktop): Stopped")
    }
}

package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.CustomAudioSource
import java.io.BufferedInputStream
import java.io.File
import java.io.FileWriter
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * Streams the audio of the 'ShareX Speaker' device into a WebRTC
 * [CustomAudioSource] (macOS only).
 *
 * Spawns the `byom_speaker_capture` helper, which writes 16-bit PCM to its
 * stdout. The reader thread coalesces that stream into fixed 10 ms frames
 * (48 kHz mono) and pushes each one to the audio source.
 */
class ByomSpeakerCapturer(
    private val customAudioSource: CustomAudioSource,
    /** Held around every pushAudio call; stop() takes it to wait out an in-flight push. */
    private val audioPushMutationLock: Any = Any(),
    private val onCaptureInterrupted: ((String) -> Unit)? = null
) {

    private companion object {
        const val HELPER_NAME = "byom_speaker_capture"
        const val DEVICE_NAME = "ShareX Speaker"

        /** Rotating reusable frame pool, so no new frame is allocated on every push. */
        const val FRAME_POOL_SIZE = 12

        /** Size of the read-ahead buffer in front of the helper's stdout, in frames. */
        const val READ_AHEAD_FRAMES = 5

        /** Diagnostic health line cadence. */
        const val STATS_LOG_INTERVAL_MS = 4_000L

        /** Per-frame peak sample magnitude at or below which a frame counts as silence. */
        const val SILENCE_THRESHOLD = 50
    }

    private var captureProcess: Process? = null
    private var readerThread: Thread? = null
    /** Drains the helper's stderr — required to keep its pipe from filling and
     *  blocking it. */
    private var stderrThread: Thread? = null
    private val keepReading = AtomicBoolean(false)

    fun start(): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        if (!os.contains("mac") && !os.contains("darwin")) {
            diag("BYOM_SPEAKER: capture is macOS-only (this is ${System.getProperty("os.name")}) — skipping")
            return false
        }

        val helperPath = prepareHelper() ?: return false

        // Kill helpers of this same binary left running by an earlier session
        // before launching a new one.
        cleanupStaleHelpers(helperPath)

        return try {
            val process = ProcessBuilder(helperPath, DEVICE_NAME)
                .redirectErrorStream(false)
                .start()
            captureProcess = process

            // Drain stderr so the helper can never block on a full pipe.
            stderrThread = Thread({
                process.errorStream.bufferedReader().forEachLine { line ->
                    diag("BYOM_SPEAKER: $line")
                }
            }, "ByomSpeakerCapture-stderr").apply {
                isDaemon = true
                start()
            }

            // Set before the reader starts, otherwise its loop would exit at once.
            keepReading.set(true)
            readerThread = Thread({
                readAndPushAudio(process.inputStream)
            }, "ByomSpeakerCapture-reader").apply {
                // Raised priority: this loop feeds audio for the whole session.
                priority = 9
                isDaemon = true
                start()
            }

            diag("BYOM_SPEAKER: ✅ capture started (pid=${process.pid()}, device='$DEVICE_NAME')")
            true
        } catch (e: Exception) {
            diag("BYOM_SPEAKER: ❌ failed to launch capture helper: ${e.message}")
            // Tears down whatever was started before the failure, such as the process or the
            // stderr thread.
            stop()
            false
        }
    }

    fun stop() {
        keepReading.set(false)
        // Empty block on purpose: once it is entered, any in-flight pushAudio has returned, and
        // since keepReading is already false, the reader will push no more frames.
        synchronized(audioPushMutationLock) {}
        captureProcess?.let {
            runCatching { it.destroyForcibly() }
            // Waiting for exit closes the helper's pipes, so a blocked read() in the reader
            // returns and the bounded join below can succeed.
            runCatching { it.waitFor() }
        }
        captureProcess = null
        readerThread?.let { runCatching { it.join(500) } }
        readerThread = null
        stderrThread?.let { runCatching { it.join(200) } }
        stderrThread = null
        diag("BYOM_SPEAKER: stopped")
    }

    /**
     * Blocking read loop. Coalesces the helper's output into fixed 960-byte
     * frames and pushes each one to the audio source. Stops when stop() clears
     * [keepReading] or the helper's output fails or ends.
     */
    private fun readAndPushAudio(inputStream: InputStream) {
        // 10 ms of 16-bit mono audio at 48 kHz.
        val outFrameBytes = 960

        val accumulator = ByteArray(outFrameBytes)
        var accOffset = 0

        // Rotating pool avoids allocating a new frame for every push.
        val framePool = Array(FRAME_POOL_SIZE) { ByteArray(outFrameBytes) }
        var framePoolIdx = 0

        // Health + silence telemetry, summarised in one line per
        // STATS_LOG_INTERVAL_MS rather than logged per frame.
        var pushed = 0L
        var nonSilent = 0L
        var windowPeak = 0
        var windowStartMs = System.currentTimeMillis()

        var interruptReason: String? = null
        // 960 × 5 = 4800 bytes, or 50 ms of audio.
        val bufferedStream = BufferedInputStream(inputStream, outFrameBytes * READ_AHEAD_FRAMES)

        while (keepReading.get()) {
            val n = try {
                // Reads only the bytes missing from the current frame, so partial reads accumulate
                // and a frame never takes bytes from the next one.
                bufferedStream.read(accumulator, accOffset, outFrameBytes - accOffset)
            } catch (t: Throwable) {
                // A failure after stop() cleared keepReading comes from tearing down the helper
                // and is not reported as an interruption.
                if (keepReading.get()) interruptReason = "read() threw ${t.message}"
                break
            }
            // Length passed is always at least 1, so this is the -1 end-of-stream case.
            if (n <= 0) {
                // EOF: helper exited. Not a user-initiated stop.
                if (keepReading.get()) interruptReason = "capture helper ended (EOF)"
                break
            }
            accOffset += n

            if (accOffset >= outFrameBytes) {
                // 960 bytes / 2 = 480 samples, i.e. 48000 samples/s × 0.01 s.
                val frameShorts = outFrameBytes / 2
                val frame = framePool[framePoolIdx]
                System.arraycopy(accumulator, 0, frame, 0, outFrameBytes)

                // Frame peak for the health line.
                var framePeak = 0
                run {
                    var i = 0
                    while (i < outFrameBytes) {
                        // Samples are little-endian: low byte unsigned, high byte keeps its sign.
                        // Bytes 0x00, 0x80 give -32768.
                        val lo = frame[i].toInt() and 0xff
                        val hi = frame[i + 1].toInt()
                        val s = ((hi shl 8) or lo).toShort().toInt()
                        // abs(-32768) is 32768, which does not fit a Short, so that value is
                        // clamped to 32767 and the peak stays within 0..32767.
                        val a = if (s == Short.MIN_VALUE.toInt()) Short.MAX_VALUE.toInt() else abs(s)
                        if (a > framePeak) framePeak = a
                        i += 2
                    }
                }

                val framePushed = try {
                    synchronized(audioPushMutationLock) {
                        // Rechecked under the lock so no frame is pushed after stop() has passed
                        // its own synchronized block.
                        if (!keepReading.get()) {
                            false
                        } else {
                                customAudioSource.pushAudio(
                                    frame,
                                    16,
                                    48000,
                                    1,
                                    frameShorts
                                )
                            true
                        }
                    }
                } catch (t: Throwable) {
                    if (keepReading.get()) interruptReason = "pushAudio() threw ${t.message}"
                    break
                }
                if (!framePushed) break
                // Wraps after FRAME_POOL_SIZE pushes: index 11 goes back to 0, so a pool array is
                // written again 12 frames later.
                framePoolIdx = (framePoolIdx + 1) % FRAME_POOL_SIZE

                pushed++
                if (framePeak > SILENCE_THRESHOLD) nonSilent++
                if (framePeak > windowPeak) windowPeak = framePeak
                accOffset = 0

                val now = System.currentTimeMillis()
                if (now - windowStartMs >= STATS_LOG_INTERVAL_MS) {
                    val elapsed = now - windowStartMs
                    // For example, 400 frames over 4000 ms gives 100.0/s, the rate expected at 10
                    // ms per frame.
                    val pushesPerSec = (pushed * 1000.0) / elapsed.toDouble()
                    val silenceWarn = if (nonSilent == 0L)
                        " ⚠️ SILENCE — is 'ShareX Speaker' selected in the meeting app?" else ""
                    diag(
                        "BYOM_SPEAKER: pushed=$pushed frames " +
                            "%.1f".format(pushesPerSec) + "/s of 100/s " +
                            "peak=$windowPeak$silenceWarn"
                    )
                    pushed = 0L; nonSilent = 0L; windowPeak = 0
                    windowStartMs = now
                }
            }
        }

        if (interruptReason != null) {
            diag("BYOM_SPEAKER: ⚠️ capture interrupted: $interruptReason")
            // Rechecked so a stop() racing the loop's exit does not fire the callback.
            if (keepReading.get()) onCaptureInterrupted?.invoke(interruptReason)
        }
    }

    /**
     * Resolves an executable helper path. Prefers a user-installed binary, then
     * the bundled pre-compiled binary extracted to the temp cache, and finally
     * compiles the bundled source.
     */
    private fun prepareHelper(): String? {
        // 1. A user-installed copy.
        val installed = File(System.getProperty("user.home"), ".sharex/$HELPER_NAME")
        // A user-installed helper is used as-is, with no hash check.
        if (installed.canExecute()) {
            diag("BYOM_SPEAKER: using helper at $installed")
            return installed.absolutePath
        }

        val cacheDir = File(System.getProperty("java.io.tmpdir"), "sharex-audio-helpers")
        cacheDir.mkdirs()

        // 2. The pre-compiled helper bundled as a resource, cached by content hash
        //    so a changed binary is picked up automatically.
        extractBundledBinary(cacheDir)?.let { return it }

        // 3. Fallback: compile the bundled Swift source at runtime.
        return compileBundledSource(cacheDir)
    }

    /** Extracts a pre-compiled binary from resources: `native/macos/byom_speaker_capture`. */
    private fun extractBundledBinary(cacheDir: File): String? {
        val resource = javaClass.classLoader
            .getResourceAsStream("native/macos/$HELPER_NAME") ?: return null
        val bytes = resource.use { it.readBytes() }
        val version = sha256Prefix(bytes)
        val cached = File(cacheDir, HELPER_NAME)
        val versionFile = File(cacheDir, "$HELPER_NAME.binhash")

        // Extracted and compiled helpers share one binary path but keep separate hash files
        // (.binhash vs .hash), so each cache only trusts its own record.
        if (cached.canExecute() && versionFile.isFile && versionFile.readText().trim() == version) {
            diag("BYOM_SPEAKER: using cached helper at $cached")
            return cached.absolutePath
        }
        return try {
            cached.delete()
            cached.writeBytes(bytes)
            cached.setExecutable(true, true)
            // Written last, so if writing the binary fails, the old hash no longer matches and the
            // next run extracts again.
            versionFile.writeText(version)
            diag("BYOM_SPEAKER: extracted bundled helper to $cached (${bytes.size} bytes)")
            cached.absolutePath
        } catch (e: Exception) {
            diag("BYOM_SPEAKER: ⚠️ could not extract bundled helper: ${e.message}")
            null
        }
    }

    private fun compileBundledSource(cacheDir: File): String? {
        val resource = javaClass.classLoader
            .getResourceAsStream("native/macos/$HELPER_NAME.swift")
            ?: run {
                diag("BYOM_SPEAKER: ❌ neither $HELPER_NAME nor byom_speaker_capture.swift is bundled")
                return null
            }
        val source = resource.bufferedReader().use { it.readText() }

        val version = sha256Prefix(source.toByteArray())
        val binary = File(cacheDir, HELPER_NAME)
        val versionFile = File(cacheDir, "$HELPER_NAME.hash")

        if (binary.canExecute() && versionFile.isFile && versionFile.readText().trim() == version) {
            diag("BYOM_SPEAKER: using cached compiled helper at $binary")
            return binary.absolutePath
        }

        val sourceFile = File(cacheDir, "$HELPER_NAME.swift")
        sourceFile.writeText(source)

        diag("BYOM_SPEAKER: compiling capture helper…")
        return try {
            binary.delete()
            val proc = ProcessBuilder(
                "swiftc", "-O", "-o", binary.absolutePath, sourceFile.absolutePath
            ).redirectErrorStream(true).start()
            // Output is read to its end before waitFor, so swiftc cannot block on a full pipe.
            val out = proc.inputStream.bufferedReader().readText()
            val exit = proc.waitFor()
            sourceFile.delete()
            if (exit != 0) {
                diag("BYOM_SPEAKER: ❌ swiftc failed (exit=$exit): $out")
                null
            } else {
                // Only a successful compile records the hash. A failed one is retried on the next
                // start.
                versionFile.writeText(version)
                diag("BYOM_SPEAKER: helper compiled at $binary")
                binary.absolutePath
            }
        } catch (e: Exception) {
            diag("BYOM_SPEAKER: ❌ helper compilation failed (are Xcode Command Line Tools installed?): ${e.message}")
            null
        }
    }

    /**
     * Kills helper processes still running from an earlier session, found with
     * `pgrep -f` on [helperBinary], so only instances of this helper are hit.
     * Each is asked to exit first and killed forcibly if it is still alive.
     */
    private fun cleanupStaleHelpers(helperBinary: String) {
        try {
            val pgrep = ProcessBuilder("pgrep", "-f", helperBinary)
                .redirectErrorStream(true).start()
            // Read fully before waitFor, so pgrep cannot stall on its pipe.
            val out = pgrep.inputStream.bufferedReader().readText()
            runCatching { pgrep.waitFor() }
            val myPid = ProcessHandle.current().pid()
            out.lineSequence()
                .mapNotNull { it.trim().toLongOrNull() }
                .filter { it != myPid }            // never kill this JVM
                .forEach { pid ->
                    ProcessHandle.of(pid).ifPresent { handle ->
                        diag("BYOM_SPEAKER: killing stale helper pid=$pid")
                        runCatching { handle.destroy() }
                        // Gives the helper 40 ms to exit after the polite signal before it is
                        // force-killed.
                        Thread.sleep(40)
                        if (handle.isAlive) runCatching { handle.destroyForcibly() }
                    }
                }
        } catch (e: Exception) {
            diag("BYOM_SPEAKER: stale-helper cleanup skipped: ${e.message}")
        }
    }

    /**
     * First 8 digest bytes, giving 16 hex characters.
     */
    private fun sha256Prefix(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).take(8)
            .joinToString("") { "%02x".format(it) }

    private fun diag(msg: String) {
        println(msg)
        BYOMDiagnostics.forward(msg)
        // Logging to the file must never break capture, so its failures are ignored.
        runCatching {
            FileWriter(File("/tmp/byom_audio_debug.log"), true).use { it.write("$msg\n") }
        }
    }
}

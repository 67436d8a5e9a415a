package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.video.I420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.io.File
import java.io.FileWriter
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Bridges `VideoTrackSink.onVideoFrame` callbacks to the BYOM Camera
 * socket server at `127.0.0.1:8899`.
 *
 * Wire format:
 * ```
 * [4 bytes magic "BYVC"]
 * [4 bytes int 32 LE   ] width
 * [4 bytes int 32 LE   ] height
 * [4 bytes int 32 LE   ] payloadSize (= w*h*3/2)
 * [payloadSize bytes   ] I420 frame (Y || U || V, stride-packed)
 * ```
 *
 * Threading: the frame callback just copies the planes and hands a flat byte
 * array to a writer thread. The socket is connected lazily and reconnected on
 * failure, so retries happen off the frame callback thread.
 */
class BYOMVideoSink : VideoTrackSink {

    /**
     * Safe file+console logger. Writes to the temp dir and also forwards the
     * line to [BYOMDiagnostics].
     */
    private fun log(msg: String) {
        println(msg)
        BYOMDiagnostics.forward(msg)
        // File logging failures are swallowed so they never escape into the frame callback or
        // writer loop.
        runCatching {
            val tmp = File(System.getProperty("java.io.tmpdir"), "byom_video_debug.log")
            FileWriter(tmp, true).use { it.write(msg + "\n") }
        }
    }

    @Volatile private var attachedTrack: VideoTrack? = null
    @Volatile private var running = true
    private val createdAtMs = System.currentTimeMillis()

    // Latest-frame slot — drop old frames if the writer falls behind.
    private val latestFrame = AtomicReference<ByteArray?>(null)
    private val frameCount = AtomicLong(0)

    private val connectFailCount = AtomicLong(0)
    /**
     * Zero means no frame has arrived yet; the stall check then measures from createdAtMs.
     */
    @Volatile private var lastFrameAtMs: Long = 0

    // Daemon writer thread that pushes the latest frame to the camera socket.
    private val writer: Thread = Thread({ writeLoop() }, "BYOMVideoWriter").apply { isDaemon = true; start() }

    /**
     * On Windows, make sure the BYOM Camera bridge is installed, on a
     * background daemon thread.
     */
    init {
        if (System.getProperty("os.name", "").lowercase().contains("windows")) {
            Thread { WindowsByomCameraInstaller.ensureInstalled(::log) }.apply {
                isDaemon = true
                start()
            }
        }
    }

    override fun onVideoFrame(frame: VideoFrame) {
        try {
            val buffer = frame.buffer
            val i420 = buffer.toI420()
            try {
                // Overwrites any unsent frame, so the writer only ever sees the newest one.
                latestFrame.set(serialize(i420))
                lastFrameAtMs = System.currentTimeMillis()
                val n = frameCount.incrementAndGet()
                // Logs the first frame and every 300th after it.
                if (n == 1L || n % 300L == 0L) {
                    log("BYOM_VIDEO: frame #$n ${i420.width}x${i420.height}")
                }
            } finally {
                // If libwebrtc handed us a non-I420 buffer, toI420() returns a
                // new I420Buffer we must release. If it was already I420,
                // toI420() returns the same instance.
                if (i420 !== buffer) i420.release()
            }
        } catch (t: Throwable) {
            log("BYOM_VIDEO: dropping frame: ${t.message}")
        } finally {
            // Released on every path, including when the frame is dropped.
            frame.release()
        }
    }

    /** Packs the I420 buffer's three planes into a flat `BYVC` frame. */
    private fun serialize(buffer: I420Buffer): ByteArray {
        val w = buffer.width
        val h = buffer.height
        val uvW = w / 2
        val uvH = h / 2
        // For 640x480: 307200 Y bytes plus two 76800-byte chroma planes gives 460800; with the
        // 16-byte header the array is 460816.
        val yuvSize = w * h * 3 / 2
        val frame = ByteArray(16 + yuvSize)

        frame[0] = 'B'.code.toByte()
        frame[1] = 'Y'.code.toByte()
        frame[2] = 'V'.code.toByte()
        frame[3] = 'C'.code.toByte()
        var p = 4
        // Little-endian, lowest byte first, to match the header layout.
        fun writeInt(v: Int) {
            frame[p++] = (v and 0xFF).toByte()
            frame[p++] = ((v shr 8) and 0xFF).toByte()
            frame[p++] = ((v shr 16) and 0xFF).toByte()
            frame[p++] = ((v shr 24) and 0xFF).toByte()
        }
        writeInt(w); writeInt(h); writeInt(yuvSize)

        p = copyPlane(buffer.dataY, buffer.strideY, w, h, frame, p)
        p = copyPlane(buffer.dataU, buffer.strideU, uvW, uvH, frame, p)
        p = copyPlane(buffer.dataV, buffer.strideV, uvW, uvH, frame, p)
        return frame
    }

    /**
     * Copies `rows` rows of `rowBytes` from `src` (spaced by `strideBytes`) into
     * `dst` starting at `dstOffset`. Returns the new destination offset.
     * Uses a duplicate view so we never mutate the caller's ByteBuffer position.
     */
    private fun copyPlane(
        src: ByteBuffer,
        strideBytes: Int,
        rowBytes: Int,
        rows: Int,
        dst: ByteArray,
        dstOffset: Int,
    ): Int {
        // The duplicate shares content but has its own position, so the source position is
        // untouched.
        val view = src.duplicate()
        var off = dstOffset
        for (i in 0 until rows) {
            // Row i starts at i * stride; bytes between rowBytes and the stride are padding and
            // are skipped.
            view.position(i * strideBytes)
            view.get(dst, off, rowBytes)
            off += rowBytes
        }
        return off
    }

    private fun writeLoop() {
        var socket: Socket? = null
        var out: OutputStream? = null
        var lastConnectAttempt = 0L
        var lastStallLog = 0L

        while (running) {
            // Clears the slot so the same frame is never sent twice.
            val frame = latestFrame.getAndSet(null)
            if (frame == null) {
                // No frame pending — sleep briefly so we don't spin. Also check
                // "have we gone N seconds with no frame?" periodically.
                val now = System.currentTimeMillis()
                val stallSince = now - (if (lastFrameAtMs == 0L) createdAtMs else lastFrameAtMs)
                // While stalled, this logs at most once every 10 seconds.
                if (stallSince >= 10_000 && now - lastStallLog >= 10_000) {
                    lastStallLog = now
                    val n = frameCount.get()
                    if (n == 0L) {
                        log("BYOM_VIDEO: ⚠️ no video frames from host yet (${stallSince/1000}s, track attached=${attachedTrack != null})")
                    } else {
                        log("BYOM_VIDEO: ⚠️ video stalled — no frames for ${stallSince/1000}s (total=$n)")
                    }
                }
                Thread.sleep(5)
                continue
            }

            if (out == null) {
                val now = System.currentTimeMillis()
                // Connects are tried at most once per second; a frame taken during the wait is
                // dropped.
                if (now - lastConnectAttempt < 1_000) continue
                lastConnectAttempt = now
                val connection = runCatching {
                    Socket().apply {
                        // The 500 ms timeout bounds how long one attempt blocks the writer.
                        connect(InetSocketAddress("127.0.0.1", 8899), 500)
                        tcpNoDelay = true
                    }
                }
                connection.onFailure { e ->
                    val n = connectFailCount.incrementAndGet()
                    // Logs the first failure and every 30th after it.
                    if (n == 1L || n % 30 == 0L) {
                        log("BYOM_VIDEO: connect to :8899 failed (#$n): ${e.message} — is the virtual camera open in a meeting app?")
                    }
                }
                socket = connection.getOrNull()
                out = socket?.let { runCatching { it.getOutputStream() }.getOrNull() }
                if (out != null) {
                    // Resetting means the first failure after a later disconnect is logged again.
                    connectFailCount.set(0)
                    log("BYOM_VIDEO: ✅ connected to BYOM Camera extension on :8899")
                }
                if (out == null) continue
            }

            runCatching {
                out!!.write(frame)
            }.onFailure { e ->
                log("BYOM_VIDEO: write to extension failed: ${e.message}")
                // Dropping the stream makes the next frame trigger a reconnect; the failed frame
                // is lost.
                runCatching { socket?.close() }
                socket = null
                out = null
            }
        }

        runCatching { socket?.close() }
    }

    /** Attach to the given track and drop any previously attached one. */
    fun attachTo(track: VideoTrack) {
        // Detach from the old track first so two tracks never feed this sink.
        attachedTrack?.removeSink(this)
        track.addSink(this)
        attachedTrack = track
    }

    /** Call when BYOM session ends. Stops the writer thread and drops sink. */
    fun release() {
        // The writer exits at its next loop check and closes the socket itself.
        running = false
        runCatching { attachedTrack?.removeSink(this) }
        attachedTrack = null
        latestFrame.set(null)
    }
}

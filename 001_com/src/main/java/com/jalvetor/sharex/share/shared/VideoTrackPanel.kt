package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import dev.onvoid.webrtc.media.video.I420Buffer
import dev.onvoid.webrtc.media.video.VideoFrame
import dev.onvoid.webrtc.media.video.VideoTrackSink
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/**
 * A Compose surface that renders incoming WebRTC video tracks using software I420 -> ARGB conversion.
 *
 * The frame callback parks only the newest frame in a latest-frame slot (releasing any frame it
 * supersedes) and returns immediately. A single dedicated render thread takes the frame from the
 * slot, converts it to ARGB, publishes it as a Skia image and then releases the frame.
 */
internal class VideoTrackPanel : VideoTrackSink {
    private val lock = Any()

    private var pixels = IntArray(0)
    private var stagingBytes = ByteArray(0)
    private var pixelsWidth = 0
    private var pixelsHeight = 0

    private var current: Image? = null
    private var lastDrawn: Image? = null
    private val retired = ArrayList<Image>()
    private val frameTick = mutableLongStateOf(0L)

    private var yRowScratch = ByteArray(0)
    private var uRowScratch = ByteArray(0)
    private var vRowScratch = ByteArray(0)

    private var frameCount = 0
    // Render-input FPS diagnostic: frames the render thread converted in the current stats window.
    private var statsWindowFrameCount: Int = 0
    private var statsWindowStartMs: Long = System.currentTimeMillis()

    // Render-thread time accumulated over the current stats window; reset at each window boundary
    // and logged alongside the FPS diagnostic above.
    private var renderNanosWindow: Long = 0L
    private var renderTimedFrames: Int = 0

    @Volatile
    private var debugLabel: String = "unlabeled"
    private var fullRangeDetected: Boolean = false

    // ---- Latest-frame hand-off ----
    // Only the newest frame is kept; the frame callback never blocks on the render thread, and the
    // render thread always gets the freshest frame to convert. `renderSignal` wakes the render
    // thread without busy-spinning.
    private val pendingFrame = AtomicReference<VideoFrame?>(null)
    private val renderThreadRunning = AtomicBoolean(false)
    private val renderSignal = Object()
    // Frames superseded by a newer one before conversion. Counted, not logged, on the hot path —
    // a non-zero-and-growing value means frames arrive faster than they are converted.
    private val supersededFrames = AtomicInteger(0)

    // Reports the frame aspect ratio (post-rotation) the first time it's known and whenever it
    // changes. Invoked on the render thread.
    @Volatile var onAspectRatioChanged: ((Float) -> Unit)? = null
    private var lastReportedAspectRatio: Float = 0f

    override fun onVideoFrame(frame: VideoFrame) {
        try {
            // Store only this newest frame and release any frame it supersedes. The render thread
            // takes frames out of the slot itself, so a superseded frame is never being converted.
            val superseded = pendingFrame.getAndSet(frame)
            if (superseded != null) {
                superseded.release()
                supersededFrames.incrementAndGet()
            }

            // The thread is started before notifying so that a thread that just exited is replaced
            // and sees the parked frame.
            ensureRenderThread()
            synchronized(renderSignal) {
                renderSignal.notifyAll()
            }
        } catch (t: Throwable) {
            // Never let renderer issues propagate into WebRTC's frame-delivery callback.
            println("VIDEO_RENDERER: Dropping frame due to renderer error: ${t.message}")
            runCatching { frame.release() }
        }
    }

    /** Release any [VideoFrame] parked in [pendingFrame] without rendering it, so tearing the
     *  panel down doesn't leave a native frame buffer unreleased. */
    fun discardPendingFrame() {
        // A frame the render thread has already taken is not affected; the loop releases it
        // itself.
        pendingFrame.getAndSet(null)?.release()
    }

    private fun ensureRenderThread() {
        if (!renderThreadRunning.compareAndSet(false, true)) return
        // The thread name takes the label at start time. A later setDebugLabel renames only
        // threads started after it.
        Thread({ renderLoop() }, "VideoRender-$debugLabel").apply {
            // As a daemon thread, a parked render thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun renderLoop() {
        while (true) {
            val frame = pendingFrame.getAndSet(null)
            if (frame == null) {
                // Park until the next frame arrives. The 2s timeout guards against a missed
                // notify; re-checking the slot makes the loop robust to spurious wakeups.
                synchronized(renderSignal) { if (pendingFrame.get() == null) renderSignal.wait(RENDER_WAIT_MS) }
                // Clearing the running flag and then re-checking the slot closes a gap. A frame
                // parked just before the flag dropped would have found the flag still set, so its
                // callback started no thread. If this compareAndSet fails, a fresh thread has
                // already been started and this one exits.
                if (pendingFrame.get() == null) {
                    renderThreadRunning.set(false)
                    if (pendingFrame.get() != null && renderThreadRunning.compareAndSet(false, true)) {
                        continue
                    }
                    return
                }
                continue
            }

            // The frame is released right after it has been rendered (or failed to render).
            val renderStartNanos = System.nanoTime()
            try {
                renderFrame(frame, System.currentTimeMillis())
                // Render timing is only accumulated for frames that rendered without throwing.
                renderNanosWindow += System.nanoTime() - renderStartNanos
                renderTimedFrames++
            } catch (t: Throwable) {
                println("VIDEO_RENDERER: Dropping frame due to renderer error: ${t.message}")
            } finally {
                frame.release()
            }
        }
    }

    private fun renderFrame(frame: VideoFrame, now: Long) {
        frameCount++

        statsWindowFrameCount++
        val elapsedWindow = now - statsWindowStartMs
        if (elapsedWindow >= FPS_LOG_INTERVAL_MS) {
            // Render-input FPS diagnostic: what the render thread converted this window, its average
            // render time, and how many frames were superseded before conversion.
            val fps = (statsWindowFrameCount * 1000.0) / elapsedWindow
            val avgRenderMs = if (renderTimedFrames > 0) (renderNanosWindow / 1_000_000.0) / renderTimedFrames.toDouble() else 0.0
            val superseded = supersededFrames.getAndSet(0)
            val msg = "\uD83D\uDDA5\uFE0F  HOST RENDERER[$debugLabel]: render-input fps=${"%.2f".format(fps)} windowFrames=$statsWindowFrameCount totalFrames=$frameCount superseded=$superseded renderMs=${"%.1f".format(avgRenderMs)}"
            ReceiveDiagnostics.forward(msg)
            renderNanosWindow = 0L
            renderTimedFrames = 0
            statsWindowFrameCount = 0
            statsWindowStartMs = now
        }

        val rotation = normalizeRotation(frame.rotation)
        val displayWidth = when (rotation) { 90, 270 -> frame.buffer.height; else -> frame.buffer.width }
        val displayHeight = when (rotation) { 90, 270 -> frame.buffer.width; else -> frame.buffer.height }

        // Report the post-rotation aspect ratio only when it actually changes. A zero height is
        // skipped to avoid a meaningless ratio.
        if (displayHeight > 0) {
            val ratio = displayWidth.toFloat() / displayHeight.toFloat()
            // lastReportedAspectRatio starts at 0, so the first frame with a non-zero height
            // always reports.
            if (ratio != lastReportedAspectRatio) {
                lastReportedAspectRatio = ratio
                onAspectRatioChanged?.invoke(ratio)
            }
        }
        if (frameCount == 1) {
            println("🖥️  HOST RENDERER[$debugLabel]: First frame received! source=${frame.buffer.width}x${frame.buffer.height}, display=${displayWidth}x${displayHeight}, rotation=$rotation")
        }
        if (frameCount % 300 == 0 || frameCount == 30) {
            // Periodic diagnostic: the source buffer's concrete type plus a luma / converted-pixel
            // probe of this frame.
            println("🖥️  HOST RENDERER[$debugLabel]: Frame #$frameCount, source=${frame.buffer.width}x${frame.buffer.height}, display=${displayWidth}x${displayHeight}, rotation=$rotation, buffer=${frame.buffer.javaClass.simpleName} ${contentProbe(frame)}")
        }

        val i420 = frame.buffer.toI420()
        try {
            renderToBackBuffer(i420, rotation)
            publishImage()
        } finally {
            // toI420 may hand back the frame's own buffer. That buffer is released with the frame
            // in renderLoop, so only a separately produced I420 copy is released here.
            if (i420 !== frame.buffer) i420.release()
        }
    }

    fun draw(scope: DrawScope) {
        // Subscribe to change notifications (main thread) so Compose redraws on new frames.
        frameTick.longValue

        val image = synchronized(lock) {
            // With no image published yet, nothing is drawn.
            val img = current ?: return
            lastDrawn = img
            img
        }

        val canvasW = scope.size.width
        val canvasH = scope.size.height
        if (canvasW <= 0f || canvasH <= 0f) return

        val imgAspect = image.width.toFloat() / image.height.toFloat()
        val canvasAspect = canvasW / canvasH

        // This letterboxes to fit. A 1920x1080 image on a 1000x1000 canvas draws 1000x562.5 at
        // y=218.75.
        val (dstW, dstH) = if (imgAspect > canvasAspect) {
            canvasW to (canvasW / imgAspect)
        } else {
            (canvasH * imgAspect) to canvasH
        }
        val dstX = (canvasW - dstW) / 2f
        val dstY = (canvasH - dstH) / 2f

        val canvas = scope.drawContext.canvas
        canvas.nativeCanvas.drawImageRect(
            image,
            Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
            Rect.makeXYWH(dstX, dstY, dstW, dstH),
            SamplingMode.LINEAR,
            null,
            true
        )
    }

    fun closeImages() {
        synchronized(lock) {
            current?.let {
                // The image last handed to draw is left open even though its references are
                // dropped here.
                if (it != lastDrawn) it.close()
            }
            current = null

            retired.forEach {
                if (it != lastDrawn) it.close()
            }
            retired.clear()
        }
    }

    private fun publishImage() {
        val w = pixelsWidth
        val h = pixelsHeight
        if (w <= 0 || h <= 0) return

        val byteSize = w * h * 4
        if (stagingBytes.size != byteSize) {
            stagingBytes = ByteArray(byteSize)
        }

        // Little-endian int writes put each ARGB int's bytes in B, G, R, A order, which matches
        // BGRA_8888. For example, 0xFF102030 is stored as 30 20 10 FF.
        ByteBuffer.wrap(stagingBytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(pixels, 0, w * h)
        val image = Image.makeRaster(
            ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
            stagingBytes,
            w * 4
        )

        // The image last handed to draw is never closed here, since a redraw may still be using
        // it. Older images stay in retired until a newer image has been drawn.
        synchronized(lock) {
            current?.let { retired.add(it) }
            current = image

            val iterator = retired.iterator()
            while (iterator.hasNext()) {
                val img = iterator.next()
                if (img != lastDrawn) {
                    img.close()
                    iterator.remove()
                }
            }
        }

        // Bumping the state value invalidates readers of frameTick in draw, which schedules a
        // redraw.
        frameTick.longValue = frameTick.longValue + 1
    }

    private fun renderToBackBuffer(buffer: I420Buffer, rotationDegrees: Int) {
        val srcW = buffer.width
        val srcH = buffer.height
        if (srcW <= 0 || srcH <= 0) return

        val outW = if (rotationDegrees == 90 || rotationDegrees == 270) srcH else srcW
        val outH = if (rotationDegrees == 90 || rotationDegrees == 270) srcW else srcH
        // The array is reallocated only when the pixel count changes, so a 1920x1080 frame turning
        // into a 1080x1920 one reuses it.
        if (pixels.size != outW * outH) pixels = IntArray(outW * outH)
        pixelsWidth = outW
        pixelsHeight = outH
        val dst = pixels

        // Once any sampled luma falls outside 8..245, full-range coefficients are used for every
        // later frame. The flag is never cleared.
        if (!fullRangeDetected && looksFullRange(buffer)) {
            fullRangeDetected = true
            println("VIDEO_RENDERER: label=${debugLabel} detected full-range luma; converting as full range")
        }

        val yTerm = if (fullRangeDetected) Y_TERM_FULL else Y_TERM
        val rVTerm = if (fullRangeDetected) R_FROM_V_FULL else R_FROM_V
        val gUTerm = if (fullRangeDetected) G_FROM_U_FULL else G_FROM_U
        val gVTerm = if (fullRangeDetected) G_FROM_V_FULL else G_FROM_V
        val bUTerm = if (fullRangeDetected) B_FROM_U_FULL else B_FROM_U
        val dataY: ByteBuffer = buffer.dataY
        val dataU: ByteBuffer = buffer.dataU
        val dataV: ByteBuffer = buffer.dataV
        val strideY = buffer.strideY
        val strideU = buffer.strideU
        val strideV = buffer.strideV

        // Read the Y plane and chroma per-row (one ByteBuffer get per source row) instead of
        // many tiny random-access gets.
        val uw = (srcW + 1) / 2
        yRowScratch = ensureRowBuffer(yRowScratch, srcW)
        uRowScratch = ensureRowBuffer(uRowScratch, uw)
        vRowScratch = ensureRowBuffer(vRowScratch, uw)
        val yRow = yRowScratch
        val uRow = uRowScratch
        val vRow = vRowScratch

        var lastUvRow = -1
        for (row in 0 until srcH) {
            // This moves the buffer's position. contentProbe works on a duplicate so that these
            // absolute reads are unaffected.
            dataY.position(row * strideY)
            dataY.get(yRow, 0, srcW)

            // Each chroma row serves two luma rows, so U and V are re-read only when row/2
            // changes.
            val uvRow = row shr 1
            if (uvRow != lastUvRow) {
                lastUvRow = uvRow
                dataU.position(uvRow * strideU)
                dataU.get(uRow, 0, uw)
                dataV.position(uvRow * strideV)
                dataV.get(vRow, 0, uw)
            }

            if (rotationDegrees == 0) {
                // Direct (identity-orientation) path. Chroma is shared by pixel pairs, so process
                // two pixels per iteration, hoisting the chroma terms into locals and inlining the
                // ARGB assembly.
                var idx = row * outW
                var col = 0
                while (col < srcW) {
                    val uvCol = col shr 1
                    val u = uRow[uvCol].toInt() and 0xFF
                    val v = vRow[uvCol].toInt() and 0xFF
                    val rv = rVTerm[v]
                    val gSum = gUTerm[u] + gVTerm[v]
                    val bu = bUTerm[u]

                    val y0 = yRow[col].toInt() and 0xFF
                    // The table terms are summed and then shifted right by 8, then clamped to
                    // 0..255.
                    var r = (yTerm[y0] + rv) shr 8
                    var g = (yTerm[y0] + gSum) shr 8
                    var b = (yTerm[y0] + bu) shr 8
                    if (r < 0) r = 0 else if (r > 255) r = 255
                    if (g < 0) g = 0 else if (g > 255) g = 255
                    if (b < 0) b = 0 else if (b > 255) b = 255
                    dst[idx++] = -0x1000000 or (r shl 16) or (g shl 8) or b

                    col++
                    if (col < srcW) {
                        val y1 = yRow[col].toInt() and 0xFF
                        r = (yTerm[y1] + rv) shr 8
                        g = (yTerm[y1] + gSum) shr 8
                        b = (yTerm[y1] + bu) shr 8
                        if (r < 0) r = 0 else if (r > 255) r = 255
                        if (g < 0) g = 0 else if (g > 255) g = 255
                        if (b < 0) b = 0 else if (b > 255) b = 255
                        dst[idx++] = -0x1000000 or (r shl 16) or (g shl 8) or b
                    }
                    col++
                }
            } else {
                for (col in 0 until srcW) {
                    val uvCol = col shr 1
                    val u = uRow[uvCol].toInt() and 0xFF
                    val v = vRow[uvCol].toInt() and 0xFF
                    val argb = argbOf(yTerm[yRow[col].toInt() and 0xFF], rVTerm[v], gUTerm[u] + gVTerm[v], bUTerm[u])

                    val dstIdx = when (rotationDegrees) {
                        // This maps source (row, col) into the rotated output. With a 4x2 source
                        // (outW=2, outH=4), pixel (0,0) goes to index 1, the top-right. With 270 it
                        // goes to index 6, the bottom-left.
                        90 -> col * outW + (outW - 1 - row)
                        180 -> (outH - 1 - row) * outW + (outW - 1 - col)
                        else -> (outH - 1 - col) * outW + row
                    }
                    dst[dstIdx] = argb
                }
            }
        }
    }

    /**
     * Probes content characteristics of this decoded frame for diagnostics:
     *  - mean Y luma across the middle row
     *  - the centre pixel of the converted (ARGB) output
     *
     * Reads a duplicate of the Y plane at absolute offsets, so the source buffer's position is left
     * untouched. Never throws — failures are reported in the returned text.
     */
    private fun contentProbe(frame: VideoFrame): String {
        return runCatching {
            val i420 = frame.buffer.toI420()
            try {
                val yBuf = i420.dataY.duplicate()
                val h = i420.height
                val w = i420.width
                // Mean luma across the vertical-middle row.
                val rowY = h / 2
                var sumY = 0L
                for (x in 0 until w) sumY += (yBuf[rowY * i420.strideY + x].toInt() and 0xFF)
                val meanY = sumY / w.coerceAtLeast(1)
                // This reads pixels before this frame has been converted, so the centre pixel
                // belongs to the previously rendered frame, or is "none" before the first one.
                val sample = if (pixelsWidth > 0) {
                    val cx = pixelsWidth / 2; val cy = pixelsHeight / 2
                    val argb = pixels[cy * pixelsWidth + cx]
                    Integer.toHexString(argb)
                } else "none"
                "meanLuma=$meanY centrePixel=$sample"
            } finally {
                if (i420 !== frame.buffer) i420.release()
            }
        }.getOrElse { "probe failed: ${it.message}" }
    }

    private fun looksFullRange(buffer: I420Buffer): Boolean {
        val w = buffer.width
        val h = buffer.height
        if (w <= 0 || h <= 0) return false

        val dataY = buffer.dataY
        yRowScratch = ensureRowBuffer(yRowScratch, w)
        val yRow = yRowScratch

        // Only the rows at a quarter, a half and three quarters of the height are scanned, which
        // keeps the check cheap on every frame until it trips.
        val rows = intArrayOf(h / 4, h / 2, (h * 3) / 4)
        for (row in rows) {
            dataY.position(row * buffer.strideY)
            dataY.get(yRow, 0, w)

            for (col in 0 until w) {
                val y = yRow[col].toInt() and 0xFF
                if (y > 245 || y < 8) {
                    return true
                }
            }
        }

        return false
    }

    private fun ensureRowBuffer(current: ByteArray, width: Int): ByteArray {
        // Row buffers only grow, so narrower frames reuse a larger array.
        return if (current.size >= width) current else ByteArray(width)
    }

    private fun argbOf(y: Int, r: Int, g: Int, b: Int): Int {
        val rr = clamp((y + r) shr 8)
        val gg = clamp((y + g) shr 8)
        val bb = clamp((y + b) shr 8)
        return (0xFF shl 24) or (rr shl 16) or (gg shl 8) or bb
    }

    private fun clamp(v: Int): Int {
        return min(255, max(0, v))
    }

    private fun normalizeRotation(rotationDegrees: Int): Int {
        // This folds negatives and multiples into 0..359, so -90 becomes 270 and 450 becomes 90.
        // Any non-right angle falls back to 0.
        val normalized = ((rotationDegrees % 360) + 360) % 360
        return when (normalized) {
            0, 90, 180, 270 -> normalized
            else -> 0
        }
    }

    fun setDebugLabel(label: String?) {
        // A null, empty or all-whitespace label falls back to "unlabeled".
        debugLabel = label?.trim().takeUnless { it.isNullOrEmpty() } ?: "unlabeled"
    }

    companion object {
        private const val FPS_LOG_INTERVAL_MS = 4_000L
        // How long the render thread parks waiting for a new frame before it exits; the stall
        // state is re-checked before sleeping, and onVideoFrame restarts the thread when needed.
        private const val RENDER_WAIT_MS = 2_000L
    }
}

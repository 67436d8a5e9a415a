package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.media.audio.AudioTrackSink
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Plays a remote audio track on this device's default audio output
 * (javax.sound / AudioSystem). 16-bit PCM arrives via [onData] and is
 * appended to a PCM FIFO. A dedicated playback thread drains the FIFO
 * into a [SourceDataLine], so the sink callback never blocks on output.
 *
 * Playback starts once [START_AFTER_MS] of audio has been queued. After
 * that, the FIFO depth is steered toward [TARGET_LOW_MS]..[TARGET_HIGH_MS]:
 * below LOW the next block is stretched and above HIGH it is compressed
 * (PitchPeriodStretcher — autocorrelation pitch period plus overlap-add),
 * otherwise real audio is played unchanged. The blocking line write
 * paces the loop in real time.
 *
 * Queue depth (current + max), chunk gaps, write stalls and the
 * inserted/removed/underrun/overflow counts are logged every
 * [LOG_INTERVAL_MS].
 */
class RemoteAudioPlayer(private val label: String) : AudioTrackSink {
    private companion object {
        // Size of one output block.
        const val BLOCK_MS = 10

        // Queued audio required before the first write.
        const val START_AFTER_MS = 80

        // Steady-state FIFO depth band: below LOW the output is
        // stretched, above HIGH it is compressed. MAX_QUEUE_MS is the
        // FIFO capacity; older audio is dropped when it overflows.
        const val TARGET_LOW_MS = 60
        const val TARGET_HIGH_MS = 150
        const val MAX_QUEUE_MS = 600

        // The line's own buffer size.
        const val LINE_BUFFER_MS = 40

        // Pitch-period search band for the synthesizer: 3..15 ms spans
        // ~67-333 Hz. CORRELATION is the per-lag correlation window.
        const val MIN_PERIOD_MS = 3
        const val MAX_PERIOD_MS = 15
        const val CORRELATION_MS = 10

        const val LOG_INTERVAL_MS = 10_000L
    }

    private val lock = Object()
    /**
     * Interleaved samples; fifoFrames counts frames, so the sample count is fifoFrames * channels.
     */
    private var fifo = ShortArray(0)
    private var fifoFrames = 0
    private var sampleRate = 0
    private var channels = 0
    @Volatile private var released = false
    private var thread: Thread? = null

    // Diagnostic counters, reported and reset by logWindow.
    private var chunksIn = 0
    private var inserted = 0
    private var removed = 0
    private var underruns = 0
    private var overflowDrops = 0
    private var lastChunkAtNs = 0L
    private var maxChunkGapMs = 0L
    private var maxQueuedFrames = 0
    /**
     * Volatile because the playback thread updates it outside the lock.
     */
    @Volatile private var maxWriteMs = 0L

    override fun onData(
        data: ByteArray,
        bitsPerSample: Int,
        sampleRate: Int,
        channels: Int,
        frames: Int,
    ) {
        // Only 16-bit PCM is accepted; any other chunk is silently dropped.
        if (released || bitsPerSample != 16 || sampleRate <= 0 || channels <= 0 || frames <= 0) return
        val samples = frames * channels
        // Guards against a buffer shorter than frames * channels * 2 bytes.
        if (samples * 2 > data.size) return
        synchronized(lock) {
            // A format change discards queued audio. Example: 48000 Hz stereo gives 28800 frames *
            // 2 = 57600 shorts of capacity.
            if (sampleRate != this.sampleRate || channels != this.channels) {
                this.sampleRate = sampleRate
                this.channels = channels
                fifo = ShortArray(framesFor(MAX_QUEUE_MS) * channels)
                fifoFrames = 0
            }
            val capacityFrames = fifo.size / channels
            if (fifoFrames + frames > capacityFrames) {
                // FIFO full: drop the oldest frames to make room.
                val drop = fifoFrames + frames - capacityFrames
                consumeLocked(minOf(drop, fifoFrames))
                overflowDrops++
            }
            for (i in 0 until samples) {
                // Little-endian: low byte masked, high byte sign-extended, giving a signed 16-bit
                // sample.
                val lo = data[i * 2].toInt() and 0xFF
                val hi = data[i * 2 + 1].toInt()
                fifo[fifoFrames * channels + i] = ((hi shl 8) or lo).toShort()
            }
            fifoFrames += frames
            chunksIn++
            val nowNs = System.nanoTime()
            if (lastChunkAtNs != 0L) {
                maxChunkGapMs = maxOf(maxChunkGapMs, (nowNs - lastChunkAtNs) / 1_000_000)
            }
            lastChunkAtNs = nowNs
            maxQueuedFrames = maxOf(maxQueuedFrames, fifoFrames)
            lock.notifyAll()
        }
        // This unlocked check can race; startThread is synchronized and checks again.
        if (thread == null) startThread()
    }

    @Synchronized
    private fun startThread() {
        if (thread != null || released) return
        val t = Thread({ playLoop() }, "RemoteAudio-$label")
        t.isDaemon = true
        t.start()
        thread = t
    }

    private fun playLoop() {
        var line: SourceDataLine? = null
        var lineRate = 0
        var lineChannels = 0
        var started = false
        var windowStart = System.currentTimeMillis()
        try {
            while (!released) {
                val block: ShortArray
                val rate: Int
                val ch: Int
                synchronized(lock) {
                    // Wait for a format, and before the first write also
                    // for START_AFTER_MS of queued audio.
                    while (!released && (sampleRate == 0 || (!started && fifoFrames < framesFor(START_AFTER_MS)))) {
                        lock.wait(50)
                    }
                    if (released) return
                    rate = sampleRate
                    ch = channels
                    // The blocking line write happens below, outside the lock.
                    block = nextBlockLocked()
                }
                // The line is reopened whenever the sample rate or channel count changes.
                if (line == null || rate != lineRate || ch != lineChannels) {
                    line?.let { runCatching { it.stop(); it.close() } }
                    val format = AudioFormat(rate.toFloat(), 16, ch, true, false)
                    val newLine = AudioSystem.getSourceDataLine(format)
                    // Small line buffer so the blocking write paces playback.
                    newLine.open(format, rate * ch * 2 * LINE_BUFFER_MS / 1000)
                    newLine.start()
                    line = newLine
                    lineRate = rate
                    lineChannels = ch
                    println("REMOTE_AUDIO[$label]: 🔊 playing to default output (${rate}Hz, ${ch}ch)")
                }
                // Set after the first block, so the START_AFTER_MS prebuffer applies only once;
                // later shortfalls play zero-filled blocks instead of waiting.
                started = true
                val bytes = ByteArray(block.size * 2)
                for (i in block.indices) {
                    val v = block[i].toInt()
                    // Low byte first to match the little-endian AudioFormat opened above.
                    bytes[i * 2] = v.toByte()
                    bytes[i * 2 + 1] = (v shr 8).toByte()
                }
                val writeStartNs = System.nanoTime()
                line!!.write(bytes, 0, bytes.size)
                maxWriteMs = maxOf(maxWriteMs, (System.nanoTime() - writeStartNs) / 1_000_000)
                val now = System.currentTimeMillis()
                if (now - windowStart >= LOG_INTERVAL_MS) {
                    logWindow((now - windowStart) / 1000.0)
                    windowStart = now
                }
            }
        } catch (_: InterruptedException) {
            // release() interrupted the thread — normal teardown.
        } catch (t: Throwable) {
            println("REMOTE_AUDIO[$label]: ❌ playback failed: ${t.message}")
        } finally {
            line?.let { runCatching { it.stop(); it.flush(); it.close() } }
        }
    }

    /**
     * Called with [lock] held: returns the next output block and consumes
     * the matching FIFO content.
     * - less than one block queued: copy what exists, zero-fill the rest
     *   and count an underrun;
     * - below LOW with enough audio for a pitch search: stretch the queued
     *   audio with PitchPeriodStretcher;
     * - above HIGH: compress, consuming more real audio than is played;
     * - otherwise: play one real block unchanged.
     */
    private fun nextBlockLocked(): ShortArray {
        // At 48 kHz: block 480, minP 144, maxP 720, window 480, needSearch 1200 frames.
        val block = framesFor(BLOCK_MS)
        val minP = framesFor(MIN_PERIOD_MS)
        val maxP = framesFor(MAX_PERIOD_MS)
        val window = framesFor(CORRELATION_MS)
        val needSearch = maxP + window

        // A partial block is padded with silence and the queue is emptied.
        if (fifoFrames < block) {
            underruns++
            val out = ShortArray(block * channels)
            val have = fifoFrames
            System.arraycopy(fifo, 0, out, 0, have * channels)
            consumeLocked(have)
            return out
        }

        // Stretching needs needSearch + maxP frames (1920 at 48 kHz, 40 ms), so it runs only with
        // 40-60 ms queued. Only overlap frames are consumed, so the queue grows.
        if (fifoFrames < framesFor(TARGET_LOW_MS) && fifoFrames >= needSearch + maxP) {
            val x = fifo.copyOf(fifoFrames * channels)
            val p = PitchPeriodStretcher.findPeriod(x, channels, minP, maxP, window)
            val overlap = minOf(p, block)
            inserted++
            val out = PitchPeriodStretcher.expand(x, channels, p, overlap)
            consumeLocked(overlap)
            return out
        }
        if (fifoFrames > framesFor(TARGET_HIGH_MS)) {
            val x = fifo.copyOf(fifoFrames * channels)
            val p = PitchPeriodStretcher.findPeriod(x, channels, minP, maxP, window)
            val overlap = minOf(p, block)
            removed++
            val out = PitchPeriodStretcher.compress(x, channels, p, overlap)
            // Consuming p + overlap frames shrinks the queue faster than real time.
            consumeLocked(p + overlap)
            return out
        }
        val out = fifo.copyOf(block * channels)
        consumeLocked(block)
        return out
    }

    /** Drops [frames] frames from the head of the FIFO. Caller holds [lock]. */
    private fun consumeLocked(frames: Int) {
        if (frames <= 0) return
        val remaining = fifoFrames - frames
        // Remaining frames are shifted to the head, so the FIFO always starts at index zero.
        if (remaining > 0) System.arraycopy(fifo, frames * channels, fifo, 0, remaining * channels)
        // Clamped so a request larger than the queue leaves it empty, not negative.
        fifoFrames = remaining.coerceAtLeast(0)
    }

    private fun logWindow(secs: Double) {
        val line: String = synchronized(lock) {
            val queuedMs = if (sampleRate > 0) (fifoFrames * 1000 / sampleRate) else 0
            val out = StringBuilder()
            out.append("REMOTE_AUDIO[$label]: chunks/s=").append("%.0f".format(chunksIn / secs))
            out.append(" inserted=").append(inserted)
            out.append(" removed=").append(removed)
            out.append(" underruns=").append(underruns)
            out.append(" overflow=").append(overflowDrops)
            out.append(" queuedMs=").append(queuedMs)
            out.append(" maxQueuedMs=").append(
                if (sampleRate > 0) (maxQueuedFrames * 1000 / sampleRate) else 0
            )
            out.append(" maxChunkGapMs=").append(maxChunkGapMs)
            out.append(" maxWriteMs=").append(maxWriteMs)
            // Counters are reset under the same lock as the read, so each window reports only its
            // own events.
            chunksIn = 0
            inserted = 0
            removed = 0
            underruns = 0
            overflowDrops = 0
            maxChunkGapMs = 0
            maxQueuedFrames = 0
            maxWriteMs = 0
            out.toString()
        }
        println(line)
    }

    /**
     * Stops the playback thread and frees the output line. Does not block
     * on the thread: it is woken and interrupted, and closes the line in
     * its finally.
     */
    fun release() {
        released = true
        // notifyAll wakes a lock wait; interrupt also breaks a wait already blocked.
        synchronized(lock) { lock.notifyAll() }
        thread?.interrupt()
    }

    /**
     * Integer division truncates, and the result is 0 until a sample rate is known.
     */
    private fun framesFor(ms: Int) = sampleRate * ms / 1000
}

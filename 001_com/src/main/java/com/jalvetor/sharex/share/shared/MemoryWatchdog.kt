package com.jalvetor.sharex.share.shared

import java.io.File
import java.io.FileWriter
import java.lang.management.BufferPoolMXBean
import java.lang.management.ManagementFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * Periodically logs this process's memory use.
 *
 * On macOS the main metric is the app's **physical footprint** ("phys_footprint"),
 * read by category through `footprint(1)`. It counts things RSS does not, such as
 * `IOSurface` buffers, `VM_ALLOCATE`d regions and malloc zones. On other systems
 * footprint is not available and the watchdog logs RSS and JVM figures only.
 *
 * Every line is printed to stdout and appended to `sharex_memory.log` in the
 * temp directory, one record per line:
 *
 * ```
 *   MEMORY_WATCHDOG: up=60s footprint=…MB peak=…MB gfx=…MB [surface=…MB accel=…MB ownedUnmapped=…MB] vmalloc=…MB malloc=…MB rss=…MB heap=…/…MB jvmUnaccounted=…MB threads=… <pool>=…MB/<count> …
 *   MEMORY_WATCHDOG_CATEGORIES: total=…MB
 *       …MB        <category>
 * ```
 *
 * ### Policy (critical → guard → exit when still critical → re-arm after recovery)
 *
 *  - [warnMb]    — above this, dump the FULL category table every sample
 *                  (default 3 GiB); otherwise it is dumped every
 *                  [FULL_TABLE_EVERY] samples.
 *  - [criticalMb]— first crossing runs every registered [Guard]. If footprint is
 *                  still at or above critical [GRACE_SAMPLES] samples later, the
 *                  watchdog exits with [EXIT_CODE_MEMORY_GUARD] rather than
 *                  staying alive. Dropping below critical re-arms the guards.
 *                  Default 12 GiB. Set `-Dsharex.memory.criticalMb=0` to make
 *                  the guard observe-only.
 *
 * Everything is configurable via `-Dsharex.memory.warnMb` /
 * `-Dsharex.memory.criticalMb`. Safe to [start] more than once.
 */
object MemoryWatchdog {
    /**
     *
     * Sample every 30 seconds.
     */
    private const val SAMPLE_INTERVAL_MS = 30_000L
    private const val MB = 1024L * 1024
    private const val FULL_TABLE_EVERY = 10
    /** Samples to wait after the guards ran before exiting if footprint is still critical. */
    private const val GRACE_SAMPLES = 2 // 60s of "still critical" ⇒ exit
    /** Timeout for the `footprint(1)` subprocess. */
    private const val FOOTPRINT_TIMEOUT_SEC = 10L
    private const val EXIT_CODE_MEMORY_GUARD = 97
    private const val TABLE_ROWS = 12

    private val logFile = File(System.getProperty("java.io.tmpdir"), "sharex_memory.log")

    /**
     * A missing os.name reads as "", which means not macOS.
     */
    private val isMacOs = System.getProperty("os.name", "")
        .lowercase().contains("mac")

    private val warnMb: Long = longProperty("sharex.memory.warnMb", 3 * 1024)
    private val criticalMb: Long = longProperty("sharex.memory.criticalMb", 12 * 1024)

    /**
     * Copy-on-write lets guards register or close from other threads while runGuards iterates. A
     * pass in progress sees the list as it was when it began.
     */
    private val guards = CopyOnWriteArrayList<Guard>()

    @Volatile
    private var started = false

    /**
     * phys_footprint of the app process (MB), parsed from `footprint(1)`.
     *
     * @property totalMb    current physical footprint
     * @property peakMb     peak physical footprint reported by `footprint(1)`
     * @property categories `footprint(1)` rows as `(category, MB)`, biggest
     *                      first.
     */
    class Footprint(
        val totalMb: Long,
        val peakMb: Long,
        val categories: List<Pair<String, Long>>,
    ) {
        /**
         * Needles match case-insensitive substrings. A row matching several needles is counted
         * once, because rows are filtered before summing.
         */
        fun categoryMb(vararg needles: String): Long =
            categories.filter { (name, _) ->
                needles.any { name.contains(it, ignoreCase = true) }
            }.sumOf { it.second }

        /**
         * total is phys_footprint, not the sum of the listed rows, because only the top TABLE_ROWS
         * categories are printed.
         */
        fun table(): String = buildString {
            append("MEMORY_WATCHDOG_CATEGORIES: total=${totalMb}MB")
            categories.take(TABLE_ROWS).forEach { (name, mb) ->
                append("\n    ${mb}MB\t$name")
            }
        }
    }

    /**
     * Teardown hook run once footprint crosses [criticalMb]. Close the handle
     * returned by [registerGuard] to remove it.
     */
    private class Guard(val name: String, val action: () -> Unit)

    fun registerGuard(name: String, action: () -> Unit): AutoCloseable {
        val guard = Guard(name, action)
        guards.add(guard)
        /**
         * Guard uses identity equality, so this removes only this registration even if names
         * repeat. Closing twice is harmless.
         */
        return AutoCloseable { guards.remove(guard) }
    }

    fun start() {
        // Later calls return without starting a second sampling thread.
        if (started) return
        started = true
        val thread = Thread({
            val pid = ProcessHandle.current().pid()
            val baseline = readFootprint(pid)
            // -1 marks a figure that could not be read.
            log(
                "=== MEMORY_WATCHDOG start pid=$pid footprint=${baseline?.totalMb ?: -1}MB " +
                    "rss=${readRssKb(pid)?.div(1024) ?: -1}MB warnMb=$warnMb criticalMb=$criticalMb " +
                    "guard=${if (isMacOs && criticalMb > 0) "armed" else "off"} ===",
            )
            val startedAt = System.currentTimeMillis()
            var sample = 0
            // -1 means armed. Any other value is the sample at which the last guard pass ran.
            var guardsFiredAt = -1
            while (true) {
                try {
                    Thread.sleep(SAMPLE_INTERVAL_MS)
                    sample++
                    val footprint = readFootprint(pid)
                    val totalMb = footprint?.totalMb ?: -1
                    log(sample(pid, (System.currentTimeMillis() - startedAt) / 1000, footprint))
                    // sample is already incremented, so the table is dumped on samples 1, 11, 21
                    // and so on. That means the first sample always includes it.
                    if (footprint != null && (totalMb >= warnMb || sample % FULL_TABLE_EVERY == 1)) {
                        log(footprint.table())
                    }
                    // totalMb is -1 when footprint is unreadable, which includes every non-macOS
                    // run. Guard decisions are skipped then instead of treating -1 as below
                    // critical and re-arming.
                    if (criticalMb <= 0 || totalMb < 0) continue
                    when (
                        decideGuardAction(
                            totalMb = totalMb,
                            criticalMb = criticalMb,
                            sampleIndex = sample,
                            guardsFiredAtSample = guardsFiredAt,
                        )
                    ) {
                        GuardAction.RUN_GUARDS -> {
                            // This is set before running guards, so a throwing guard can't leave
                            // the state armed.
                            guardsFiredAt = sample
                            log("MEMORY_WATCHDOG: footprint ${totalMb}MB crossed criticalMb=$criticalMb " + "— running guards")
                            runGuards()
                        }
                        GuardAction.EXIT -> {
                            // Guards ran and footprint STILL did not come
                            // back down: exit instead of carrying on.
                            log(
                                "MEMORY_WATCHDOG: footprint still ${totalMb}MB 60s after guards " +
                                    "ran — exiting rather than taking the machine down",
                            )
                            exitProcess(EXIT_CODE_MEMORY_GUARD)
                        }
                        GuardAction.REARM -> {
                            log("MEMORY_WATCHDOG: footprint recovered to ${totalMb}MB — guards re-armed")
                            guardsFiredAt = -1
                        }
                        GuardAction.NONE -> {}
                    }
                } catch (e: InterruptedException) {
                    log("=== MEMORY_WATCHDOG stopped (interrupted) ===")
                    return@Thread
                } catch (t: Throwable) {
                    // Diagnostic only: one bad sample must not kill the loop.
                    log("MEMORY_WATCHDOG: sample failed, continuing: $t")
                }
            }
        }, "MemoryWatchdog")
        // A daemon thread, so the watchdog never keeps the JVM alive on its own.
        thread.isDaemon = true
        thread.start()
    }

    enum class GuardAction {
        /** Nothing to do: below critical with guards armed, or still critical within the grace window. */
        NONE,

        /** First crossing: run every registered guard. */
        RUN_GUARDS,

        /**
         * Guards ran and footprint **stayed** at or above [criticalMb] for
         * [GRACE_SAMPLES] more samples: exit the process.
         */
        EXIT,

        /** Footprint fell back below [criticalMb]: guards may fire again. */
        REARM,
    }

    /**
     * First critical crossing → run the guards. Once a guard pass has fired,
     * the next `GRACE_SAMPLES` samples are a 60-second grace window: if
     * footprint is **still critical** when it ends the process EXITS.
     * Dropping below critical re-arms the guard pass for the next excursion.
     *
     * Set `-Dsharex.memory.criticalMb=0` for an observe-only soak test.
     */
    internal fun decideGuardAction(
        totalMb: Long,
        criticalMb: Long,
        sampleIndex: Int,
        guardsFiredAtSample: Int,
    ): GuardAction =
        when {
            // A footprint exactly equal to criticalMb counts as critical.
            totalMb < criticalMb ->
                if (guardsFiredAtSample >= 0) GuardAction.REARM else GuardAction.NONE
            guardsFiredAtSample < 0 -> GuardAction.RUN_GUARDS
            // Exit needs GRACE_SAMPLES full samples after the pass. Guards fired at sample 5 give
            // NONE at 6 and EXIT at 7, which is 60 s at the 30 s interval.
            sampleIndex - guardsFiredAtSample >= GRACE_SAMPLES -> GuardAction.EXIT
            else -> GuardAction.NONE
        }

    private fun runGuards() {
        // guardsFiredAt is already set, so with no guards the EXIT step still follows after the
        // grace window.
        if (guards.isEmpty()) {
            log("MEMORY_WATCHDOG: no guards registered — nothing to tear down")
            return
        }
        // Guards run in registration order; a failing guard does not stop the rest.
        guards.forEach { guard ->
            val outcome = runCatching { guard.action() }
                .fold(onSuccess = { "ran" }, onFailure = { "failed: $it" })
            log("MEMORY_WATCHDOG: guard '${guard.name}' $outcome")
        }
    }

    private fun sample(pid: Long, uptimeSec: Long, footprint: Footprint?): String {
        val rt = Runtime.getRuntime()
        val heapUsed = (rt.totalMemory() - rt.freeMemory()) / MB
        val heapTotal = rt.totalMemory() / MB
        // When `ps` fails this is -1, and jvmUnaccounted is -1 too rather than a negative
        // difference. With rss=2000MB and heap total 512MB, jvmUnaccounted=1488MB.
        val rssMb = readRssKb(pid)?.div(1024) ?: -1
        val bufferPools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean::class.java)
            .joinToString(" ") { "${it.name}=${it.memoryUsed / MB}MB/${it.count}" }

        // Resident memory not covered by the committed Java heap: native memory
        // the heap figures do not show.
        val jvmUnaccounted = if (rssMb >= 0) rssMb - heapTotal else -1
        return buildString {
            append("MEMORY_WATCHDOG: up=${uptimeSec}s ")
            if (footprint != null) {
                append("footprint=${footprint.totalMb}MB peak=${footprint.peakMb}MB ")
                // The bracketed figures are parts of gfx, not additions to it.
                append("gfx=${footprint.categoryMb(*GRAPHICS_CATEGORIES)}MB ")
                append(
                    "[surface=${footprint.categoryMb("IOSurface")}MB " +
                        "accel=${footprint.categoryMb("IOAccelerator")}MB " +
                        "ownedUnmapped=${footprint.categoryMb("Owned physical footprint")}MB] ",
                )
                append(
                    "vmalloc=${footprint.categoryMb("VM_ALLOCATE")}MB " +
                        "malloc=${footprint.categoryMb("MALLOC_")}MB ",
                )
            }
            append(
                "rss=${rssMb}MB heap=$heapUsed/${heapTotal}MB " +
                    "jvmUnaccounted=${jvmUnaccounted}MB threads=${Thread.activeCount()} $bufferPools",
            )
        }
    }

    /**
     * Runs `footprint(1)` against our own pid and flattens the category table.
     * Returns null on any failure — the watchdog is diagnostic and must never
     * throw into the sampling loop.
     */
    private fun readFootprint(pid: Long): Footprint? {
        if (!isMacOs) return null
        return runCatching {
            val process = ProcessBuilder("footprint", "-f", "bytes", "-p", "$pid")
                .redirectErrorStream(true)
                .start()
            // Output is drained on another thread while waiting, so the child can't stall on a full
            // pipe and a child that never closes its output still meets the timeout. stderr is
            // merged into the same stream.
            val output = CompletableFuture.supplyAsync { process.inputStream.bufferedReader().readText() }
            if (!process.waitFor(FOOTPRINT_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                // runCatching is inline, so this returns null from readFootprint itself.
                return null
            }
            parseFootprint(output.get())
        }.getOrNull()
    }

    /**
     * Parses `footprint(1)` output: the first `phys_footprint:` and
     * `phys_footprint_peak:` values plus every category row except `TOTAL`,
     * sorted by size, biggest first. Returns null without a `phys_footprint:` value.
     */
    internal fun parseFootprint(output: String): Footprint? {
        val total = PHYS_FOOTPRINT.find(output)?.groupValues?.get(1)?.toLongOrNull() ?: return null
        // A missing peak value reads as 0 rather than discarding the whole sample.
        val peak = PHYS_FOOTPRINT_PEAK.find(output)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val categories = output.lineSequence()
            .mapNotNull { CATEGORY_ROW.find(it) }
            .map { it.groupValues[2].trim() to it.groupValues[1].toLong() / MB }
            .filter { (name, _) -> !name.equals("TOTAL", ignoreCase = true) }
            .sortedByDescending { it.second }
            .toList()
        return Footprint(totalMb = total / MB, peakMb = peak / MB, categories = categories)
    }

    private fun readRssKb(pid: Long): Long? = runCatching {
        val process = ProcessBuilder("ps", "-o", "rss=", "-p", "$pid")
            .redirectErrorStream(true)
            .start()
        val output = process.inputStream.bufferedReader().readText().trim()
        process.waitFor()
        // `rss=` suppresses the header. Anything non-numeric, such as empty output for a missing
        // pid, gives null. The value is in KiB.
        output.toLongOrNull()
    }.getOrNull()

    /**
     * Blank or unparseable values fall back to the default. A negative criticalMb disables the
     * guard just like 0.
     */
    private fun longProperty(name: String, default: Long): Long =
        System.getProperty(name)?.trim()?.toLongOrNull() ?: default

    private fun log(msg: String) {
        println(msg)
        // Logging to the file must never fail a sample. The file is opened in append mode and
        // closed for every line.
        runCatching { FileWriter(logFile, true).use { it.write("$msg\n") } }
    }

    /** Category rows summed into `gfx=…MB`. */
    private val GRAPHICS_CATEGORIES =
        arrayOf(
            "IOSurface",
            "IOAccelerator",
            "graphics",
            "Owned physical footprint",
        )

    // footprint(1) category rows: three byte columns, a count, then the category name;
    // the first byte column is taken as the category size.
    private val CATEGORY_ROW = Regex("""^\s*(\d+) B\s+\d+ B\s+\d+ B\s+\d+\s+(.+?)\s*$""")
    /**
     * The colon must follow `phys_footprint` directly, so this never matches the
     * `phys_footprint_peak:` line. find() takes the first occurrence.
     */
    private val PHYS_FOOTPRINT = Regex("""phys_footprint:\s+(\d+)""")
    private val PHYS_FOOTPRINT_PEAK = Regex("""phys_footprint_peak:\s+(\d+)""")
}

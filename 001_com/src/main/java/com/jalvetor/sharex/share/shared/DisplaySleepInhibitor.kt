package com.jalvetor.sharex.share.shared

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Holds the display awake for the lifetime of an active screen share on macOS
 * and Windows.
 *
 * Reference-counted: multiple call sites may acquire/release independently; the
 * OS hold is taken on the first acquire and dropped on the last release, so an
 * overlapping start/stop can't tear down a sibling's inhibition mid-stream.
 */
object DisplaySleepInhibitor {

    /**
     * An absent property gives "", which matches no branch, so no hold is taken.
     */
    private val osName = System.getProperty("os.name", "").lowercase()
    private val holders = mutableSetOf<String>()

    // macOS
    private var macCaffeinate: Process? = null
    private var macActivity: Pointer? = null

    // Windows
    private var windowsHoldThread: Thread? = null
    /**
     * Int.MIN_VALUE is the 32-bit pattern with only the top bit set, 0x80000000. That hex literal
     * would be a Long in Kotlin, so the Int form is used.
     */
    private const val ES_CONTINUOUS = Int.MIN_VALUE
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002

    @Synchronized
    fun acquire(holder: String) {
        // Only the first distinct holder starts the OS hold. Re-acquiring an existing name is a
        // no-op. For example, acquire("a") then acquire("b") leaves size 2 and starts nothing new.
        if (!holders.add(holder) || holders.size > 1) return
        // On other systems the holder is still recorded, but nothing is held.
        when {
            osName.contains("mac") -> startMac()
            osName.contains("windows") -> startWindows()
        }
    }

    @Synchronized
    fun release(holder: String) {
        // Releasing an unknown name does nothing. The hold drops only when the last holder leaves.
        if (!holders.remove(holder) || holders.isNotEmpty()) return
        macCaffeinate?.destroy()
        macCaffeinate = null
        macActivity?.let { MacAppNap.end(it) }
        macActivity = null
        windowsHoldThread?.interrupt()
        windowsHoldThread = null
        println("SLEEP_INHIBITOR: released")
    }

    private fun startMac() {
        runCatching {
            macCaffeinate = ProcessBuilder(
                "/usr/bin/caffeinate",
                "-d",
                "-i",
                "-w",
                ProcessHandle.current().pid().toString(),
            ).redirectErrorStream(true).start()
            println("SLEEP_INHIBITOR: holding display awake (caffeinate)")
        }.onFailure { println("SLEEP_INHIBITOR: ⚠️ caffeinate failed: ${it.message}") }

        // caffeinate doesn't stop App Nap — hold an NSProcessInfo activity for
        // the whole share as well.
        macActivity = MacAppNap.begin()
    }

    private fun startWindows() {
        // If kernel32 can't load, no thread is set and release finds null.
        val kernel32 = runCatching { Native.load("kernel32", Kernel32::class.java) }
            .onFailure { println("SLEEP_INHIBITOR: ⚠️ kernel32 unavailable: ${it.message}") }
            .getOrNull() ?: return
        windowsHoldThread = Thread(
            {
                // ES_CONTINUOUS makes the state persist on *this* thread until
                // overwritten — the dedicated thread keeps the hold alive.
                kernel32.SetThreadExecutionState(
                    ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED,
                )
                println("SLEEP_INHIBITOR: holding display awake (SetThreadExecutionState)")
                try {
                    // Only an interrupt from release ends this wait.
                    while (true) Thread.sleep(Long.MAX_VALUE)
                } catch (_: InterruptedException) {
                    // released
                } finally {
                    // Clears this thread's flags on the way out, so an interrupt restores normal
                    // sleep behaviour.
                    kernel32.SetThreadExecutionState(ES_CONTINUOUS)
                }
            },
            "DisplaySleepInhibitor",
        ).apply {
            // Daemon, so a hold that is never released cannot keep the JVM from exiting.
            isDaemon = true
            start()
        }
    }

    private interface Kernel32 : Library {
        // Returns the EXECUTION_STATE prior to the call, or 0 on failure.
        fun SetThreadExecutionState(esFlags: Int): Int
    }

    /**
     * Minimal Objective-C runtime bindings (JNA) for `NSProcessInfo`'s activity
     * API, used to keep macOS from putting this process into App Nap.
     * objc_msgSend is bound with fixed-arity signatures, one method per argument
     * shape.
     */
    private object MacAppNap {

        private interface ObjC : Library {
            fun objc_getClass(name: String): Pointer?
            fun sel_registerName(name: String): Pointer
            fun objc_autoreleasePoolPush(): Pointer?
            fun objc_autoreleasePoolPop(pool: Pointer?)
            fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?
            fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: String): Pointer?
            fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Pointer): Pointer?
            fun objc_msgSend(receiver: Pointer, selector: Pointer, options: Long, reason: Pointer): Pointer?
        }

        // NSActivityUserInitiatedAllowingIdleSystemSleep | NSActivityLatencyCritical.
        private const val OPTIONS = 0x00FF_00EF_FFFFL
        private const val REASON = "ShareX screen share"

        /**
         * Lazy caches a failed load as null, so later begin/end calls skip without retrying.
         */
        private val objc: ObjC? by lazy {
            runCatching { Native.load("objc", ObjC::class.java) }
                .onFailure { println("SLEEP_INHIBITOR: ⚠️ libobjc unavailable: ${it.message}") }
                .getOrNull()
        }

        /**
         * Returns a retained token, or null if libobjc or any call failed. In that case release
         * skips end.
         */
        fun begin(): Pointer? = withPool { lib ->
            val reason = lib.objc_msgSend(
                lib.objc_getClass("NSString")!!,
                lib.sel_registerName("stringWithUTF8String:"),
                REASON,
            )!!
            val activity = lib.objc_msgSend(
                processInfo(lib),
                lib.sel_registerName("beginActivityWithOptions:reason:"),
                OPTIONS,
                reason,
            )!!
            // Retain so the token survives pool pops and outlives this call.
            lib.objc_msgSend(activity, lib.sel_registerName("retain"))
            println("SLEEP_INHIBITOR: App Nap disabled (NSProcessInfo activity)")
            activity
        }

        fun end(activity: Pointer) {
            withPool { lib ->
                lib.objc_msgSend(processInfo(lib), lib.sel_registerName("endActivity:"), activity)
                // Balances the retain taken in begin.
                lib.objc_msgSend(activity, lib.sel_registerName("release"))
                // Gives the block a non-null result type.
                Unit
            }
        }

        private fun processInfo(lib: ObjC): Pointer = lib.objc_msgSend(
            lib.objc_getClass("NSProcessInfo")!!,
            lib.sel_registerName("processInfo"),
        )!!

        // Scoped autorelease pool around the direct objc_msgSend calls so the
        // temporary objects they create get drained. JNA has no @autoreleasepool,
        // so every native call here is bracketed in one explicit push/pop.
        private inline fun <T> withPool(block: (ObjC) -> T?): T? {
            val lib = objc ?: return null
            val pool = lib.objc_autoreleasePoolPush()
            try {
                // Any failure, including a !! on a null return, is logged and turns into null. The
                // pool is still popped.
                return runCatching { block(lib) }
                    .onFailure { println("SLEEP_INHIBITOR: ⚠️ App Nap activity failed: ${it.message}") }
                    .getOrNull()
            } finally {
                lib.objc_autoreleasePoolPop(pool)
            }
        }
    }
}

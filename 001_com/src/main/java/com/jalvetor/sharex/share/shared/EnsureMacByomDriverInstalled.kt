package com.jalvetor.sharex.share.shared

import java.io.File
import java.io.FileWriter

import kotlinx.coroutines.CoroutineScope

/**
 * Ensures the latest macOS BYOM audio driver is installed, reporting progress through [logDiag].
 */
internal fun ensureMacByomDriverInstalled(scope: CoroutineScope): Boolean {
    val log = { msg: String -> logDiag(scope, msg) }

    return DesktopWebRtcEngine.MacosByomAudioInstaller.ensureLatestInstalled(log)
}

/**
 * Diagnostic: print, forward to BYOMDiagnostics and append to the /tmp log.
 */
internal fun logDiag(scope: CoroutineScope, msg: String) {
    println(msg)
    BYOMDiagnostics.forward(msg)
    try {
        // Opens in append mode; any write failure is swallowed so diagnostics never break the
        // caller.
        FileWriter(File("/tmp/byom_audio_debug.log"), true).use { it.write(msg + "\n") }
    } catch (_: Throwable) { }
}

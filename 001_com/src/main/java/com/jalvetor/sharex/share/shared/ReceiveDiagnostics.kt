package com.jalvetor.sharex.share.shared

/**
 * Structured, machine-greppable diagnostic line for the receive pipeline,
 * tagged with the canonical REVERSE_RX tag.
 *
 * [forward] prints the line to stdout and hands it to [remoteLogCallback]
 * when one is set; failures in the callback are swallowed.
 *
 * Pure holder: no actor/coroutine dependency — callers pass an already
 * self-contained String.
 */
internal const val REVERSE_RX_TAG = "REVERSE_RX"

internal object ReceiveDiagnostics {
    /**
     * Volatile so a callback set on one thread is seen by every thread that calls forward.
     */
    @Volatile
    var remoteLogCallback: ((String) -> Unit)? = null

    fun forward(line: String) {
        println(line)
        // The line is already printed, so a throwing callback loses nothing locally and never
        // reaches the caller.
        runCatching { remoteLogCallback?.invoke(line) }
    }
}

package com.jalvetor.sharex.share.shared

/**
 * Optional hook for forwarding BYOM log lines to a remote-log pipeline.
 * When [remoteLogCallback] is unset, forwarding is a no-op.
 */
object BYOMDiagnostics {
    /**
     * Volatile so a callback set on one thread is seen by threads that log.
     */
    @Volatile
    var remoteLogCallback: ((String) -> Unit)? = null

    /** Forward a string to the remote-log pipeline; failures in the callback are swallowed. */
    fun forward(msg: String) {
        // A throwing callback is ignored, so forwarding never breaks the caller.
        runCatching { remoteLogCallback?.invoke(msg) }
    }
}

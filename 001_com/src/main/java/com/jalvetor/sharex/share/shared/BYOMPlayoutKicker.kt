package com.jalvetor.sharex.share.shared

/**
 * Optional platform hook for kicking audio playout in a BYOM session.
 * Stays null where no platform wires it.
 */
object BYOMPlayoutKicker {
    /**
     * Volatile so a hook set on one thread is visible to callers on others.
     */
    @Volatile
    var kick: (() -> Unit)? = null
}

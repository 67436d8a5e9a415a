package com.jalvetor.sharex.update

/**
 * A validated update, ready to swap in. Everything that can fail has already
 * happened; the only remaining step is the part that replaces the running
 * binary, which must therefore run after this process exits.
 */
class StagedUpdate internal constructor(private val spawn: () -> Unit) {
    /** Launch the detached swap. Returns immediately; the caller must quit. */
    fun launch() = spawn()
}

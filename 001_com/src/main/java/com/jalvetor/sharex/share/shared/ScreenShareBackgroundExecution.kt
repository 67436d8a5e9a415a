package com.jalvetor.sharex.share.shared

/**
 * Keeps a running share alive while the app is not in front. A desktop app keeps running in the
 * background by itself and the WebRTC engine already holds the display awake while it captures,
 * so on desktop this only records which share holds it.
 */
object ScreenShareBackgroundExecution {
    @Volatile
    private var activeTag: String? = null

    /** Marks the share named [tag] as running; a second begin replaces the first. */
    fun begin(tag: String) {
        activeTag = tag
        println("SCREEN_SHARE_BACKGROUND: begin ($tag)")
    }

    /** Ends the running share's hold; does nothing when none is held. */
    fun end() {
        val tag = activeTag ?: return
        activeTag = null
        println("SCREEN_SHARE_BACKGROUND: end ($tag)")
    }
}

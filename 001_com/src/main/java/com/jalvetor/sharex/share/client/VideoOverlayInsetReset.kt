package com.jalvetor.sharex.share.client

import androidx.compose.runtime.DisposableEffectResult
import com.jalvetor.sharex.share.shared.setVideoOverlayViewportInsetBottom

/**
 * 🔧 Resets the bottom viewport inset of the video overlay when disposed.
 */
class VideoOverlayInsetReset : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition, clearing the bottom inset back to 0.
        setVideoOverlayViewportInsetBottom(0)
    }
}

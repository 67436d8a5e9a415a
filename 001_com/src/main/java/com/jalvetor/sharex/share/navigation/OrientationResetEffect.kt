/*
 * Compose disposable-effect result whose dispose turns client reverse orientation off, so leaving
 * the effect resets the orientation.
 */
package com.jalvetor.sharex.share.navigation

import androidx.compose.runtime.DisposableEffectResult
import com.jalvetor.sharex.share.shared.setClientReverseOrientationEnabled

class OrientationResetEffect() : DisposableEffectResult {
    override fun dispose() {
        setClientReverseOrientationEnabled(false)
    }
}

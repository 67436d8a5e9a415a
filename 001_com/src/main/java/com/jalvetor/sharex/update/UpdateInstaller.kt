package com.jalvetor.sharex.update

import java.io.File

/**
 * Prepares a downloaded package for installation. [stage] does everything that can fail while
 * the app still runs; the returned [StagedUpdate] only starts the swap.
 */
interface UpdateInstaller {
    /**
     * Runs while the app is still up, so any failure leaves the current install in place.
     */
    suspend fun stage(downloaded: File, workDir: File): StagedUpdate
}

/** The installer for [os]. */
internal fun installerFor(os: DesktopOs): UpdateInstaller = when (os) {
    // With no else branch, a new DesktopOs value won't compile until it has an installer here.
    DesktopOs.MAC -> MacUpdateInstaller()
    DesktopOs.WINDOWS -> WindowsUpdateInstaller()
}

package com.jalvetor.sharex.update

/**
 * Outcome of an update check, computed without any UI; the controller then
 * decides whether to actually prompt.
 */
sealed interface UpdateDecision {
    /** No update to offer. */
    data object UpToDate : UpdateDecision

    /**
     * forced skips the snooze check and blocks both Later and failure dismissal.
     */
    data class Available(val manifest: UpdateManifest, val forced: Boolean) : UpdateDecision
}

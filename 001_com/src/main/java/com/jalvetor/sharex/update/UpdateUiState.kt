package com.jalvetor.sharex.update

/**
 * What the update UI should show right now.
 */
sealed interface UpdateUiState {

    /** Nothing to show. */
    data object Hidden : UpdateUiState

    /** A newer version exists and nothing is downloaded yet. */
    data class Available(val manifest: UpdateManifest, val forced: Boolean) : UpdateUiState

    /**
     * Download in progress; the UI shows a progress treatment.
     *
     * @param progress download progress, 0f..1f.
     */
    data class Downloading(val progress: Float, val forced: Boolean) : UpdateUiState

    /** The update is being installed. */
    data class Installing(val forced: Boolean) : UpdateUiState

    /** The last attempt failed. [manifest] is the update that was attempted. */
    data class Failed(val manifest: UpdateManifest, val forced: Boolean) : UpdateUiState
}

package com.jalvetor.sharex.share.shared

/** Holds update availability and the action that shows the update. */
class AppUpdateState(
    val isAvailable: Boolean = false,
    val onShowUpdate: () -> Unit = {}
)

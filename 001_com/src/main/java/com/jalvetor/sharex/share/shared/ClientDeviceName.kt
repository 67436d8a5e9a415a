package com.jalvetor.sharex.share.shared

import com.jalvetor.sharex.utils.sharedpreference.SharedPreferenceUtils

/**
 * Stores an optional user-chosen client display name. If the user has not set one, callers
 * should fall back to [getHostDisplayName] (the OS-provided device name). A blank saved
 * value is treated as unset.
 */
object ClientDeviceName {
    /**
     * A 40-char name keeps its first 30 chars, minus any trailing spaces left by the cut.
     */
    const val MAX_LENGTH = 30
    private const val KEY_CLIENT_DEVICE_NAME = "client_device_name"

    /** Pure clamp: trim, keep at most [MAX_LENGTH] chars, then trim whitespace again. */
    fun clamp(name: String): String = name.trim().take(MAX_LENGTH).trim()

    /** The saved custom name, or null when the user hasn't set one (use the OS default). */
    val saved: String?
        get() = SharedPreferenceUtils.readString(KEY_CLIENT_DEVICE_NAME)?.let(::clamp)?.takeIf { it.isNotBlank() }

    /** The name to show everywhere: the saved custom name, else the OS device name. */
    fun resolve(): String = saved ?: clamp(getHostDisplayName())

    /** Save a custom name. Blank/clamped-empty input is ignored. */
    fun save(name: String) {
        val clamped = clamp(name)
        // Whitespace-only input clamps to empty, so it returns here and any existing saved name
        // stays.
        if (clamped.isBlank()) return
        SharedPreferenceUtils.writeString(KEY_CLIENT_DEVICE_NAME, clamped)
    }
}

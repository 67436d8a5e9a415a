package com.jalvetor.sharex.update

import com.jalvetor.sharex.utils.sharedpreference.SharedPreferenceUtils

/**
 * Persists the "Remind me later" snooze across sessions for 24 hours. Scoped to
 * a single version: snoozing 3.1.3 does not suppress the prompt for 3.1.4.
 */
internal object UpdateSnooze {

    private const val KEY_VERSION = "ota_snoozed_version"
    private const val KEY_AT = "ota_snoozed_at_ms"
    /**
     * 24 h × 3,600,000 ms = 86,400,000 ms.
     */
    private const val SNOOZE_WINDOW_MS = 24 * 60 * 60 * 1000L

    fun isSnoozed(version: String): Boolean {
        // A different stored version means no snooze applies.
        if (SharedPreferenceUtils.readString(KEY_VERSION, null) != version) return false
        val at = SharedPreferenceUtils.readLong(KEY_AT, 0L)
        // A clock set backwards makes this difference negative, which still counts as snoozed.
        return System.currentTimeMillis() - at < SNOOZE_WINDOW_MS
    }

    fun snooze(version: String) {
        SharedPreferenceUtils.writeString(KEY_VERSION, version)
        SharedPreferenceUtils.writeLong(KEY_AT, System.currentTimeMillis())
    }
}

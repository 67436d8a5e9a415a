/*
 * Persists the app language code in user Java Preferences; null or blank means no saved choice.
 */
package com.jalvetor.sharex.share.shared

import java.util.prefs.Preferences

private const val APP_LANGUAGE_KEY = "app_language_code"

private val prefs: Preferences = Preferences.userRoot().node("com/jalvetor/sharex")

fun getSavedAppLanguage(): String? {
    val lang = prefs.get(APP_LANGUAGE_KEY, null)
    return if (lang.isNullOrBlank()) null else lang
}

fun saveAppLanguage(code: String?) {
    // Removing rather than storing a blank value keeps reads returning null.
    if (code.isNullOrBlank()) prefs.remove(APP_LANGUAGE_KEY)
    else prefs.put(APP_LANGUAGE_KEY, code)
}

package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.staticCompositionLocalOf
import java.util.Locale

/**
 * The app's chosen language code (null: the system language). On desktop, providing a value also
 * sets java.util.Locale's default, which Compose resources read to pick the strings, so the tree
 * that App.kt rebuilds under key(appLanguage) shows the chosen language.
 */
object LocalAppLocale {
    /** The system locale as found before the first change, restored when null is provided. */
    private var systemDefault: Locale? = null
    private val LocalAppLocale = staticCompositionLocalOf { Locale.getDefault().toString() }

    val current: String
        @Composable get() = LocalAppLocale.current

    @Composable
    infix fun provides(value: String?): ProvidedValue<*> {
        // The system locale is captured once, before the first setDefault overwrites it. A later
        // null restores it.
        val default = systemDefault ?: Locale.getDefault().also { systemDefault = it }
        val new = if (value == null) default else Locale.forLanguageTag(value)
        // This is set during composition, before children read strings. It changes the default
        // locale for the whole process.
        Locale.setDefault(new)
        return LocalAppLocale.provides(new.toString())
    }
}

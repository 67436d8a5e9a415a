package com.jalvetor.sharex.share.shared

/**
 * The languages the app ships strings for. [code] is the language qualifier of the string
 * resources (values-<code>) and the value saved by saveAppLanguage; [displayName] is the
 * language's own name, shown as is in every UI language.
 */
enum class AppLanguage(val code: String, val displayName: String) {
    English("en", "English"),
    /**
     * code must match a values-<code> resource folder. fromCode also matches saved values against
     * it.
     */
    Hindi("hi", "हिन्दी");

    companion object {
        /** The language for a saved code; English when nothing (or an unknown code) is saved. */
        fun fromCode(code: String?): AppLanguage = entries.firstOrNull { it.code == code } ?: English
    }
}

package com.jalvetor.sharex.share.shared

/** Holds current app language code and callback to change it. */
class AppLanguageState(
    val currentCode: String?,
    val onLanguageSelected: (String) -> Unit
)

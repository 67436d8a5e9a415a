package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** App-wide language state (current code + setter). */
val LocalAppLanguageState: ProvidableCompositionLocal<AppLanguageState> = compositionLocalOf { AppLanguageState(null) { } }

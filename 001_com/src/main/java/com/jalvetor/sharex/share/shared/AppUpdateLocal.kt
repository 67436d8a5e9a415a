/*
 * Composition local for update state; when nothing is provided, it reports no update and a no-op
 * show action.
 */
@file:JvmName("AppUpdateStateKt")

package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalAppUpdateState: ProvidableCompositionLocal<AppUpdateState> = compositionLocalOf { AppUpdateState() }

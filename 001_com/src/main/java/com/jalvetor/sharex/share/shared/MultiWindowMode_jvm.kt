/*
 * Supplies a remembered Boolean state that starts false, and nothing in this function ever sets it
 * to true.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun rememberIsInMultiWindowModeState(): State<Boolean> {
    return remember { mutableStateOf(false) }
}

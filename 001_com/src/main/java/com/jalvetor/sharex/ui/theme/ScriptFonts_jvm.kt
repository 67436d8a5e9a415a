/*
 * Provides script fonts as a list that is always empty.
 */
package com.jalvetor.sharex.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.Font

@Composable
fun rememberScriptFonts(): List<Font> = emptyList()

package com.jalvetor.sharex.ui.theme

import androidx.compose.ui.graphics.Color

// ── App palette ───────────────────────────────────────────────────────────────
// One dark palette for the whole app: white text on near-black backgrounds and dark-grey
// surfaces, with a blue accent. Plain top-level values, so the colour schemes in AppTheme.kt can
// use them outside composition.

val appBackground = Color(0xFF0E1116)
val appSurface = Color(0xFF1A1F27)
val appBorder = Color(0xFF2C3440)

val textPrimary = Color(0xFFFFFFFF)
val textSecondary = Color(0xFF9BA5B4)

val primaryAccent = Color(0xFF3B82F6)
/** Lighter tint of [primaryAccent], for icons and buttons on dark cards. */
val primaryLight = Color(0xFF7FB0FF)

val errorColor = Color(0xFFEF4444)
val successColor = Color(0xFF22C55E)

/** Background of a selected mode card. */
val iconBackgroundEnabled = Color(0xFF1E3A5F)
/** Background of an unselected mode card. */
val surfaceColor = appSurface

val primaryText = textPrimary
val grayText600 = Color(0xFF6B7280)

val renameDialogDivider = Color(0xFF2C3440)

// Dialogs: a dimmed scrim behind a dark card with white titles.
val dialogScrim = Color(0x99000000)
val dialogSurface = Color(0xFF1A1F27)
val dialogBorder = Color(0xFF2C3440)
val dialogAccent = primaryAccent

@file:JvmName("UpdateCheckerKt")

package com.jalvetor.sharex.update

/** Current desktop OS, or null on mobile/other (updates are desktop-only). */
internal fun currentDesktopOs(): DesktopOs? {
    // A missing property reads as empty and falls through to null.
    val name = System.getProperty("os.name", "").lowercase()
    return when {
        // Mac is matched first because "darwin" contains "win" and would otherwise map to WINDOWS.
        name.contains("mac") || name.contains("darwin") -> DesktopOs.MAC
        name.contains("win") -> DesktopOs.WINDOWS
        else -> null
    }
}

private const val MANIFEST_BASE = "https://downloads.example/assets"

/** Latest-release manifest URL for the given OS. */
internal fun manifestUrl(os: DesktopOs): String = when (os) {
    DesktopOs.MAC -> "$MANIFEST_BASE/drishya_darwin_latest.json"
    DesktopOs.WINDOWS -> "$MANIFEST_BASE/drishya_windows_latest.json"
}

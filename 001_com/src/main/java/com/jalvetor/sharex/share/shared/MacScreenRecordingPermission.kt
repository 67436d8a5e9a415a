package com.jalvetor.sharex.share.shared

import com.sun.jna.Library
import com.sun.jna.Native

/**
 * macOS Screen Recording (TCC) access for screen capture, through CoreGraphics' preflight/request
 * calls (macOS 11+). Other systems need no such grant, so they always report true.
 */
object MacScreenRecordingPermission {

    private interface CoreGraphics : Library {
        // Both return a C bool (one byte); read as Byte so stray upper register bits don't count.
        fun CGPreflightScreenCaptureAccess(): Byte
        fun CGRequestScreenCaptureAccess(): Byte
    }

    /**
     * True when access is granted. When it isn't, asks macOS to show its prompt (only the first
     * request per app does) and reports the answer; the grant takes effect after a relaunch.
     */
    fun ensurePermission(): Boolean {
        // A missing os.name reads as empty and counts as not macOS.
        if (!System.getProperty("os.name", "").lowercase().contains("mac")) return true
        // If CoreGraphics can't be bound (older macOS), capture itself reports any missing grant.
        val cg = runCatching { Native.load("CoreGraphics", CoreGraphics::class.java) }
            .onFailure { println("SCREEN_PERMISSION: ⚠️ CoreGraphics unavailable: ${it.message}") }
            .getOrNull() ?: return true
        // Any nonzero byte means granted. The preflight call never shows a prompt, so an app that
        // already has access never sees a dialog.
        if (cg.CGPreflightScreenCaptureAccess() != 0.toByte()) return true
        println("SCREEN_PERMISSION: Screen Recording access not granted; requesting")
        // Later requests show no prompt. They just report the current answer, which stays false
        // until access is granted and the app relaunched.
        return cg.CGRequestScreenCaptureAccess() != 0.toByte()
    }
}

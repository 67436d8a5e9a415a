package com.jalvetor.sharex.share.shared

import java.util.prefs.Preferences

/**
 * Returns true when this device should act as HOST.
 *
 * The stored `device_role` preference under `com.jalvetor.sharex` wins when present. Otherwise the
 * `jalvetor.device.role` system property (default CLIENT) decides, and the result is stored.
 */
fun isInteractiveFlatPanel(): Boolean {
    val prefs = Preferences.userRoot().node("com.jalvetor.sharex")
    
    // Use the stored role when there is one
    val storedRole = prefs.get("device_role", null)
    if (storedRole != null) {
        // The stored value must be exactly "HOST", unlike the case-insensitive property check, so
        // any other stored text means CLIENT and is never overwritten.
        return storedRole == "HOST"
    }
    
    // Otherwise fall back to the system property
    val jalvetorDeviceRole = System.getProperty("jalvetor.device.role", "CLIENT")
    val isIfp = jalvetorDeviceRole.equals("HOST", ignoreCase = true)
    
    // Store the role for later launches
    prefs.put("device_role", if (isIfp) "HOST" else "CLIENT")
    
    return isIfp
}

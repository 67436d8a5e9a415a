package com.jalvetor.sharex.share.shared

/**
 * Returns the role this device should register as: HOST for an interactive flat panel,
 * CLIENT otherwise.
 */
fun getDeviceRole(): DeviceRole {
    // The first call on the JVM may persist the role for later launches.
    return if (isInteractiveFlatPanel()) DeviceRole.HOST else DeviceRole.CLIENT
}

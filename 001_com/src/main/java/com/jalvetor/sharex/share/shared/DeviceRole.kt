package com.jalvetor.sharex.share.shared

/**
 * Role this device runs in.
 */
enum class DeviceRole { HOST, CLIENT }

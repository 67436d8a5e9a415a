package com.jalvetor.sharex.share.shared

/**
 * Classification of the running client device.
 */
enum class ClientDeviceType {
    /**
     * Adding a value breaks exhaustive when expressions that switch on this enum.
     */
    Mobile,
    Laptop,
}

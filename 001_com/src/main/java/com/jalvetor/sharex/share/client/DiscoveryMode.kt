package com.jalvetor.sharex.share.client

/**
 * Discovery mode selection.
 */
enum class DiscoveryMode {
    /**
     * Constant order sets ordinal(), so reordering changes any ordinal-based behaviour.
     */
    AUTO_FIND,
    SCAN_QR,
    ENTER_PIN
}

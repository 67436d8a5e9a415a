package com.jalvetor.sharex.share.shared

/** Viewer-side lifecycle of one BYOM session. */
enum class BYOMClientState {
    /** No active session. */
    Idle,
    /** Access has been requested and is awaiting an answer. */
    Requesting,
    /** Access granted; the session is live. */
    Active,
    /** Access was denied. */
    Denied,
}

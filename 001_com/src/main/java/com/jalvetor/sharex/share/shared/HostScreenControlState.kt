package com.jalvetor.sharex.share.shared

/** Where the screen-control handshake stands. */
enum class HostScreenControlState {
    /** No request is being shown. */
    None,
    /** The panel asked, and the prompt is up waiting on a tap. */
    Asking,
    /** Allowed, but the platform needs a grant before anything can move. */
    WaitingForPermission,
    /** Live. The panel is controlling this device. */
    Active,
}

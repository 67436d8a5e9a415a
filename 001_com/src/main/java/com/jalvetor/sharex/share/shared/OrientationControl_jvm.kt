package com.jalvetor.sharex.share.shared

/**
 * Shared callers may call this freely; the flag has no effect here.
 */
fun setClientReverseOrientationEnabled(enabled: Boolean) { /* no-op on desktop */ }

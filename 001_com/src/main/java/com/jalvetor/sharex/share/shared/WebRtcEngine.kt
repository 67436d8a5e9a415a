package com.jalvetor.sharex.share.shared

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Exposed only as a read-only StateFlow, so it always stays false.
 */
internal val NeverOpen: StateFlow<Boolean> = MutableStateFlow(false)

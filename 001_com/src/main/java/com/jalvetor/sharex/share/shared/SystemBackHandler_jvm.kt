package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable

/**
 * onBack is never called on JVM, whatever enabled is.
 */
@Composable
fun SystemBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    // Back handling is a no-op on JVM
}

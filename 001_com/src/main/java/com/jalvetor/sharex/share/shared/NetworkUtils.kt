/*
 * Exposes network connectivity, network status and the local IP address as Compose State values
 * that are refreshed by polling rather than by change callbacks.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay

@Composable
fun rememberNetworkConnectedState(
    pollIntervalMs: Long = 1500L,
): State<Boolean> = produceState(initialValue = isNetworkConnectionAvailable()) {
    // Runs until produceState cancels the coroutine when this call leaves composition; the first
    // read happens immediately, then one every pollIntervalMs.
    while (true) {
        value = isNetworkConnectionAvailable()
        delay(pollIntervalMs)
    }
}

@Composable
fun rememberNetworkStatusState(
    pollIntervalMs: Long = 1500L,
): State<NetworkStatus> = produceState(initialValue = getNetworkStatus()) {
    while (true) {
        value = getNetworkStatus()
        delay(pollIntervalMs)
    }
}
@Composable
fun rememberLocalIpAddressState(
    pollIntervalMs: Long = 1500L,
): State<String?> = produceState(initialValue = getLocalIpAddress()) {
    while (true) {
        value = getLocalIpAddress()
        delay(pollIntervalMs)
    }
}

/*
 * Models a client's connection phase as a closed set, so a when over it can be exhaustive.
 */
package com.jalvetor.sharex.share.shared

sealed class ClientConnectionState {
    data object Idle : ClientConnectionState()
    data object Discovering : ClientConnectionState()
    data object Connecting : ClientConnectionState()
    data object Connected : ClientConnectionState()
    data object Sharing : ClientConnectionState()
    data object Receiving : ClientConnectionState()
    /**
     * The only state that carries data.
     */
    data class Error(val message: String) : ClientConnectionState()
}

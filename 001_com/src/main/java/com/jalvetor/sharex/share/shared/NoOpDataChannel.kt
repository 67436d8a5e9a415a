/*
 * Implements WebRtcDataChannel where send and close do nothing and incoming never emits, since
 * nothing here writes to it.
 */
package com.jalvetor.sharex.share.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

internal class NoOpDataChannel(override val label: String) : WebRtcDataChannel {
    override val incoming: Flow<ByteArray> = MutableSharedFlow<ByteArray>()
    override fun send(data: ByteArray) {}
    override fun close() {}
}

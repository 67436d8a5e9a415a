package com.jalvetor.sharex.share.shared

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface WebRtcDataChannel {
  val label: String
  val incoming: Flow<ByteArray>

  /** Whether the channel can take a send right now; defaults to [NeverOpen]. */
  val isOpen: StateFlow<Boolean> get() = NeverOpen
  fun send(data: ByteArray)
  fun close()
}

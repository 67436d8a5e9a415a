/*
 * Wraps a native WebRTC data channel as a WebRtcDataChannel by turning its observer callbacks into
 * flows. The observer registered at construction updates isOpen on every state change and copies
 * each incoming message into a new byte array emitted on incoming. Outgoing data goes through
 * send, which writes only while the native channel reports OPEN.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

internal class DesktopDataChannel(
    private val nativeChannel: RTCDataChannel
) : WebRtcDataChannel {
    override val label: String = nativeChannel.label

    /**
     * tryEmit never blocks the native callback. When 64 extra slots are full behind a slow
     * collector, the message is dropped. With no collectors, the message is discarded, since
     * replay is zero.
     */
    private val _incoming = MutableSharedFlow<ByteArray>(extraBufferCapacity = 64)
    override val incoming: Flow<ByteArray> = _incoming.asSharedFlow()

    private val _isOpen = MutableStateFlow(false)
    override val isOpen: StateFlow<Boolean> = _isOpen.asStateFlow()

    init {
        nativeChannel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) {}

            override fun onStateChange() {
                val state = nativeChannel.state
                println("DATA_CHANNEL ($label): state=$state")
                _isOpen.value = (state == RTCDataChannelState.OPEN)
            }

            override fun onMessage(buffer: RTCDataChannelBuffer) {
                val byteBuffer = buffer.data
                // Sized by remaining(), so only the bytes from the buffer's position up to its
                // limit are copied.
                val bytes = ByteArray(byteBuffer.remaining())
                byteBuffer.get(bytes)
                _incoming.tryEmit(bytes)
            }
        })
    }

    override fun send(data: ByteArray) {
        // Data sent while the channel is not OPEN is dropped without notice, not queued.
        if (nativeChannel.state != RTCDataChannelState.OPEN) {
            return
        }
        // The second argument marks the message as binary.
        val buffer = RTCDataChannelBuffer(ByteBuffer.wrap(data), true)
        // RTCDataChannel.send declares a checked exception (e.g. a full send buffer); the message
        // is dropped and logged rather than thrown to the caller.
        runCatching { nativeChannel.send(buffer) }
            .onFailure { println("DATA_CHANNEL ($label): send failed: ${it.message}") }
    }

    override fun close() {
        // Errors from closing are ignored.
        runCatching { nativeChannel.close() }
    }
}

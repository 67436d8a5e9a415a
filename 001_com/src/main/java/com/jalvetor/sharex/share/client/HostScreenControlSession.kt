package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.HostScreenControlState
import com.jalvetor.sharex.share.shared.ScreenControlMessage
import com.jalvetor.sharex.share.shared.ScreenInputInjector
import com.jalvetor.sharex.share.shared.WebRtcDataChannel
import com.jalvetor.sharex.share.shared.shareXJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Lets the host drive this device while it shares its screen, over the "remote-input" data
 * channel: once the channel opens this side offers control ([ScreenControlMessage.Offer]); the
 * host asks ([ScreenControlMessage.Request]); the user allows or denies through the prompt; while
 * allowed, the host's [ScreenControlMessage.Input] events go to [injector]; either side may stop.
 * Every change of the handshake is reported through [onControlStateChanged].
 *
 * [takeResumeControl] is read once at [start]: true means control was live before the session was
 * rebuilt, so the host's next request is granted without asking again.
 */
class HostScreenControlSession(
    private val scope: CoroutineScope,
    private val dataChannel: WebRtcDataChannel,
    private val injector: ScreenInputInjector,
    private val targetPlatform: String,
    private val onControlStateChanged: (HostScreenControlState) -> Unit,
    private val takeResumeControl: () -> Boolean,
) {
    private var state = HostScreenControlState.None
    private var resumeControl = false
    private var offerJob: Job? = null
    private var incomingJob: Job? = null

    fun start() {
        resumeControl = takeResumeControl()
        offerJob = scope.launch {
            dataChannel.isOpen.first { it }
            println("HOST_SCREEN_CONTROL: Channel open, offering control (platform=$targetPlatform)")
            send(ScreenControlMessage.Offer(targetPlatform))
        }
        incomingJob = scope.launch {
            dataChannel.incoming.collect { bytes ->
                // Other traffic on the channel, such as viewer input, is not a control message.
                val message = runCatching {
                    shareXJson.decodeFromString(ScreenControlMessage.serializer(), bytes.decodeToString())
                }.getOrNull() ?: return@collect
                handle(message)
            }
        }
    }

    /** The user allowed the pending request. */
    fun allow() {
        if (state != HostScreenControlState.Asking) return
        grant()
    }

    /** The user refused the pending request. */
    fun deny() {
        if (state != HostScreenControlState.Asking) return
        println("HOST_SCREEN_CONTROL: Control denied on this device")
        send(ScreenControlMessage.Denied("Declined on this device"))
        setState(HostScreenControlState.None)
    }

    /** The user took control back; the host is told. */
    fun stop() {
        if (state == HostScreenControlState.None) return
        println("HOST_SCREEN_CONTROL: Control stopped on this device")
        send(ScreenControlMessage.Stop("Stopped on this device"))
        injector.reset()
        setState(HostScreenControlState.None)
    }

    /** Ends the session with its peer connection; nothing more is sent. */
    fun close() {
        offerJob?.cancel()
        incomingJob?.cancel()
        offerJob = null
        incomingJob = null
        if (state == HostScreenControlState.Active) injector.reset()
        setState(HostScreenControlState.None)
    }

    private fun handle(message: ScreenControlMessage) {
        when (message) {
            is ScreenControlMessage.Request -> {
                println("HOST_SCREEN_CONTROL: Host requests control (resume=$resumeControl)")
                if (resumeControl) {
                    resumeControl = false
                    grant()
                } else if (state == HostScreenControlState.None) {
                    setState(HostScreenControlState.Asking)
                }
            }
            is ScreenControlMessage.Input ->
                if (state == HostScreenControlState.Active) {
                    runCatching { injector.inject(message.event) }
                        .onFailure { println("HOST_SCREEN_CONTROL: Input failed: ${it.message}") }
                }
            is ScreenControlMessage.Stop -> {
                println("HOST_SCREEN_CONTROL: Host stopped control: ${message.reason}")
                injector.reset()
                setState(HostScreenControlState.None)
            }
            // Offer, Granted and Denied are what this side sends.
            else -> Unit
        }
    }

    private fun grant() {
        println("HOST_SCREEN_CONTROL: Control granted")
        send(ScreenControlMessage.Granted)
        setState(HostScreenControlState.Active)
    }

    private fun send(message: ScreenControlMessage) {
        runCatching {
            dataChannel.send(shareXJson.encodeToString(ScreenControlMessage.serializer(), message).encodeToByteArray())
        }.onFailure { println("HOST_SCREEN_CONTROL: Send failed: ${it.message}") }
    }

    private fun setState(newState: HostScreenControlState) {
        if (state == newState) return
        state = newState
        onControlStateChanged(newState)
    }
}

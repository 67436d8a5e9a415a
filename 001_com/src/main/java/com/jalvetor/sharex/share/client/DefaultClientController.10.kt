package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.SessionDescriptionData
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows one part of DefaultClientController, the client-side share controller.
// This part handles the remote SDP answer, remote ICE candidates, remote track and
// connection-lost observers, the stop-share signal and the capability announcement.
// Members used here but declared in other parts:
//   private fun stopShare()
//   internal fun clearShareNegotiationTimeout()
//   private fun failForwardShareStart(message: String, notifyHost: Boolean)
//   private fun handleReverseFailure(message: String, notifyHost: Boolean)
//   private fun isStaleAnswerError(error: Exception): Boolean
//   internal suspend fun sendMessage(message: SignalingMessage)
class DefaultClientController(
    private val webRtcEngine: WebRtcEngine,
) : ClientController {

    /**
     * SupervisorJob keeps one failing child, such as a collector, from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(ClientUiState())
    override val state: StateFlow<ClientUiState> = _state.asStateFlow()

    private var peerConnection: WebRtcPeerConnection? = null
    private val pendingRemoteIce = mutableListOf<IceCandidateData>()
    private var remoteDescriptionSet = false
    private var remoteTrackJob: Job? = null
    private var connectionLostJob: Job? = null

    private var currentShareMode: ShareMode? = null
    private var ignoreStopShareDuringReverseTransition = false
    private var reverseApprovalPending = false

    internal suspend fun handleAnswer(sdp: SessionDescriptionData) {
        // Without a connection the answer is dropped, whereas ICE candidates are buffered.
        val pc = peerConnection ?: return
        try {
            pc.setRemoteDescription(sdp)
            // Set the flag before flushing so candidates arriving after this point go straight to
            // the connection instead of into the buffer.
            remoteDescriptionSet = true
            flushPendingRemoteIce(pc)

            // Upload mode clears its timeout on the answer, and again on CONNECTED.
            if (currentShareMode == ShareMode.UploadToHost) {
                clearShareNegotiationTimeout()
            }
        } catch (e: Exception) {
            // A stale answer leaves state and share mode untouched, with no failure reported.
            if (isStaleAnswerError(e)) {
                println("CLIENT_CONTROLLER: Ignoring stale remote answer: ${e.message}")
                return
            }

            println("CLIENT_CONTROLLER: Failed to apply remote answer: ${e.message}")
            when (currentShareMode) {
                ShareMode.ReverseFromHost -> {
                    handleReverseFailure(
                        message = e.message ?: "Failed to apply reverse casting answer.",
                        notifyHost = true,
                    )
                }

                ShareMode.UploadToHost -> {
                    failForwardShareStart(
                        message = e.message ?: "Failed to apply screen casting answer.",
                        notifyHost = true,
                    )
                }

                // With no share mode there is no flow to fail, so only the UI state shows the
                // error and the host is not notified.
                null -> {
                    _state.update {
                        it.copy(
                            screenShareState = ScreenCaptureState.Error(
                                e.message ?: "Failed to apply remote answer",
                            )
                        )
                    }
                }
            }
        }
    }

    internal suspend fun handleRemoteIce(candidate: IceCandidateData) {
        val candidateType = extractCandidateType(candidate)
        println(
            "CLIENT_CONTROLLER: Received remote ICE candidate type=$candidateType " +
                "mid=${candidate.sdpMid} mline=${candidate.sdpMLineIndex}",
        )

        val pc = peerConnection
        // Candidates are held until both a connection exists and the remote description is
        // applied. Adding one before the answer is set would fail.
        if (pc == null || !remoteDescriptionSet) {
            println("CLIENT_CONTROLLER: Buffering remote ICE candidate (pc missing or remote description pending)")
            pendingRemoteIce.add(candidate)
            return
        }

        try {
            pc.addIceCandidate(candidate)
            println("CLIENT_CONTROLLER: Applied remote ICE candidate type=$candidateType")
        } catch (e: Exception) {
            println("CLIENT_CONTROLLER: Failed to apply remote ICE candidate type=$candidateType: ${e.message}")
            // A rejected candidate is kept for the next flush instead of being dropped.
            pendingRemoteIce.add(candidate)
        }
    }

    private suspend fun flushPendingRemoteIce(pc: WebRtcPeerConnection) {
        if (pendingRemoteIce.isEmpty()) return
        // Snapshot and clear before the loop, because failed candidates are added back to
        // pendingRemoteIce inside it. Iterating the live list while appending to it would revisit
        // them or throw.
        val candidates = pendingRemoteIce.toList()
        pendingRemoteIce.clear()
        println("CLIENT_CONTROLLER: Flushing ${candidates.size} buffered remote ICE candidates")
        for (candidate in candidates) {
            try {
                pc.addIceCandidate(candidate)
            } catch (e: Exception) {
                println(
                    "CLIENT_CONTROLLER: Re-buffering remote ICE candidate after add failure " +
                        "(type=${extractCandidateType(candidate)}): ${e.message}",
                )
                // A candidate that fails again stays buffered and is retried only on the next
                // flush, which happens on the next successful answer.
                pendingRemoteIce.add(candidate)
            }
        }
    }

    /**
     * Reads the token after " typ ", so "... 9 typ host generation 0" gives "host". No marker, or
     * nothing after it, gives "unknown". The leading space means a bare "typ" at the very start is
     * not matched.
     */
    private fun extractCandidateType(candidate: IceCandidateData): String {
        val raw = candidate.candidate
        val marker = " typ "
        val start = raw.indexOf(marker)
        if (start < 0) return "unknown"
        val valueStart = start + marker.length
        val valueEnd = raw.indexOf(' ', valueStart).let { idx -> if (idx < 0) raw.length else idx }
        if (valueStart >= valueEnd) return "unknown"
        return raw.substring(valueStart, valueEnd)
    }

    private fun observeRemoteTrack(pc: WebRtcPeerConnection) {
        // Cancel the old collector so only one connection feeds hasRemoteVideo.
        remoteTrackJob?.cancel()
        remoteTrackJob = scope.launch {
            pc.remoteTrack.collect { track ->
                if (track != null) {
                    println("CLIENT_CONTROLLER: Remote video track received")
                    _state.update { it.copy(hasRemoteVideo = true) }
                }
            }
        }
    }

    private fun observeConnectionLost(pc: WebRtcPeerConnection) {
        // Replaces any previous collector so an old connection's states no longer change the UI.
        connectionLostJob?.cancel()
        connectionLostJob = scope.launch {
            pc.connectionState.collect { connState ->
                println("CLIENT_CONTROLLER: Peer connection state: $connState")
                when (connState) {
                    // Both states are handled the same way. A later CONNECTED restores
                    // SharingToHost only in reverse mode, and in upload mode the error stays.
                    WebRtcPeerConnection.ConnectionState.FAILED,
                    WebRtcPeerConnection.ConnectionState.DISCONNECTED,
                    -> {
                        _state.update {
                            it.copy(
                                hasRemoteVideo = false,
                                screenShareState = ScreenCaptureState.Error("Connection lost during share")
                            )
                        }
                    }
                    WebRtcPeerConnection.ConnectionState.CONNECTED -> {
                        if (currentShareMode == ShareMode.ReverseFromHost) {
                            _state.update {
                                it.copy(screenShareState = ScreenCaptureState.SharingToHost)
                            }
                        } else if (currentShareMode == ShareMode.UploadToHost) {
                            clearShareNegotiationTimeout()
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    internal fun handleStopShareSignal() {
        // StopShare is acted on only when neither reverse flag is set.
        if (reverseApprovalPending) {
            println("CLIENT_CONTROLLER: Ignoring StopShare while reverse approval is pending")
            return
        }
        if (ignoreStopShareDuringReverseTransition) {
            println("CLIENT_CONTROLLER: Ignoring StopShare while reverse transition is in progress")
            return
        }
        stopShare()
    }

    private fun announceCapabilities() {
        scope.launch {
            try {
                // "video_quality_request" is always announced, and "video_quality_reduced" only
                // when the engine supports that profile.
                val capabilities = buildList {
                    add("video_quality_request")
                    if (webRtcEngine.supportsReducedQualityProfile) {
                        add("video_quality_reduced")
                    }
                }
                sendMessage(
                    SignalingMessage.ClientCapabilities(
                        capabilities = capabilities,
                        displayWidthPx = webRtcEngine.localDisplaySizePx?.first,
                        displayHeightPx = webRtcEngine.localDisplaySizePx?.second,
                    ),
                )
            } catch (t: Throwable) {
                // A failed announcement is only logged and is never retried here.
                println("CLIENT_CONTROLLER: Could not announce capabilities: ${t.message}")
            }
        }
    }

    private enum class ShareMode { UploadToHost, ReverseFromHost }

    companion object
}

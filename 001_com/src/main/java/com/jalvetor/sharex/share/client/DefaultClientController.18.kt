package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.BYOMClientState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.IceCandidateData
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.SessionDescriptionData
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DefaultClientController(
    private val iceServers: List<IceServerConfig> = listOf(),
    private val scope: CoroutineScope,
    private val webRtcEngine: WebRtcEngine,
) : ClientController {
    companion object

    private val _state = MutableStateFlow(ClientUiState())

    /**
     * BYOM: peer connection for the host camera stream
     */
    private var byomPeerConnection: WebRtcPeerConnection? = null

    /**
     * BYOM: jobs collecting the BYOM peer connection's ICE/track flows
     */
    private var byomIceJob: Job? = null
    private var byomTrackJob: Job? = null

    internal fun byomDiag(message: String) {
        val msg = "CLIENT_CONTROLLER: $message"
        println(msg)
        scope.launch {
            // The line is always printed locally; a failed send is swallowed so it never fails the
            // launched coroutine.
            runCatching { sendMessage(SignalingMessage.DiagnosticLog(message)) }
        }
    }

    internal suspend fun handleBYOMOffer(sdp: SessionDescriptionData) {
        byomDiag("Received BYOM camera offer from IFP")

        // Clean up any existing BYOM session
        cleanupBYOMSession()

        // Forward engine diagnostics to the host over the signaling channel.
        webRtcEngine.setByomDiagnosticLogCallback { diagMsg ->
            scope.launch {
                runCatching { sendMessage(SignalingMessage.DiagnosticLog(diagMsg)) }
            }
        }

        val pc = webRtcEngine.createByomPeerConnection(iceServers)
        byomPeerConnection = pc

        // Route host audio and video to the BYOM outputs
        pc.routeRemoteAudioToBYOM()
        pc.routeRemoteVideoToBYOM()

        // Collect local ICE candidates and send to host
        byomIceJob = scope.launch {
            pc.localIceCandidateFlow.collect { candidate ->
                sendMessage(SignalingMessage.BYOMIceCandidate(candidate))
            }
        }
        byomTrackJob = scope.launch {
            pc.state.collect { }
        }

        // Set remote description (host's offer)
        pc.setRemoteDescription(sdp)

        // Send this device's audio back to the host over the audio m-line the
        // host offered as recvonly. Must happen before createAnswer.
        val speakerMid = findByomSpeakerMid(sdp.sdp)
        if (speakerMid == null) {
            byomDiag("Host offered no speaker return m-line — meeting audio stays on this device")
        } else {
            // An exception from starting capture is treated the same as no capture being
            // available.
            val speakerTrack = runCatching { webRtcEngine.startByomSpeakerCapture() }.getOrNull()
            when {
                speakerTrack == null ->
                    byomDiag("Speaker capture unavailable — meeting audio stays on this device")
                // If attaching fails, capture is stopped so no speaker audio is captured without
                // being sent.
                !pc.attachByomSpeakerTrack(speakerTrack, speakerMid) -> {
                    byomDiag("Could not attach speaker track to mid=$speakerMid — stopping capture")
                    webRtcEngine.stopByomSpeakerCapture()
                }
                else -> byomDiag(
                    "Speaker return path active (mid=$speakerMid) — select 'ShareX Speaker' as your speaker",
                )
            }
        }
        // Create answer and send to host
        val answer = pc.createAnswer()
        pc.setLocalDescription(answer)
        sendMessage(SignalingMessage.BYOMAnswer(answer = answer))
    }

    /**
     * Finds the mid of the first `m=audio` section of the host's offer that is
     * marked `a=recvonly`, i.e. the m-line on which this client sends its
     * speaker audio back to the host. Returns null when there is none.
     */
    private fun findByomSpeakerMid(sdp: String): String? {
        var inAudio = false
        var mid: String? = null
        var recvonly = false
        for (raw in sdp.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("m=") -> {
                    // A new m= line closes the previous section, so return that section's mid if
                    // it was a recvonly audio section; the first match wins.
                    if (inAudio && recvonly && mid != null) return mid
                    // Only audio sections are tracked; mid and direction are reset for each
                    // section so values from one never leak into the next.
                    inAudio = line.startsWith("m=audio")
                    mid = null
                    recvonly = false
                }
                inAudio && line.startsWith("a=mid:") -> mid = line.removePrefix("a=mid:")
                // Only an exact a=recvonly line counts; sendrecv, sendonly or inactive audio
                // sections are skipped.
                inAudio && line == "a=recvonly" -> recvonly = true
            }
        }
        // The audio section could be the last one with no following m= line.
        return if (inAudio && recvonly) mid else null
    }

    internal suspend fun handleBYOMIce(candidate: IceCandidateData) {
        // Candidates that arrive when no BYOM session exists are dropped, and a failed add is
        // ignored.
        byomPeerConnection?.let {
            runCatching { it.addIceCandidate(candidate) }
        }
    }

    internal fun handleBYOMStop() {
        println("CLIENT_CONTROLLER: BYOM stopped by host")
        cleanupBYOMSession()
    }

    private fun cleanupBYOMSession() {
        byomIceJob?.cancel()
        byomIceJob = null
        byomTrackJob?.cancel()
        byomTrackJob = null
        byomPeerConnection?.close()
        byomPeerConnection = null
        // Failures while stopping capture are ignored.
        runCatching { webRtcEngine.stopByomSpeakerCapture() }
        // Clearing the callback stops later engine diagnostics from being forwarded after the
        // session ends.
        webRtcEngine.setByomDiagnosticLogCallback(null)

        _state.update {
            it.copy(
                byomClientState = BYOMClientState.Idle,
            )
        }
    }

    private enum class ShareMode { UploadToHost, ReverseFromHost }
}

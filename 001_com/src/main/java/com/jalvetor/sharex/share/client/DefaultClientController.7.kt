package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.AudioCaptureOptions
import com.jalvetor.sharex.share.shared.ClientConnectionState
import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.HostScreenControlState
import com.jalvetor.sharex.share.shared.IceServerConfig
import com.jalvetor.sharex.share.shared.ScreenCaptureCancelledByUser
import com.jalvetor.sharex.share.shared.ScreenCaptureNotSupported
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionRequired
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.ScreenShareBackgroundExecution
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import com.jalvetor.sharex.share.shared.WebRtcPeerConnection
import com.jalvetor.sharex.share.shared.getPlatformName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class DefaultClientController(
    internal val scope: CoroutineScope,
    internal val webRtcEngine: WebRtcEngine,
    private val iceServers: List<IceServerConfig>,
) : ClientController {

    internal val _state = MutableStateFlow(ClientUiState())

    internal var signalingClient: SignalingClient? = null
    internal var remoteSignalingClient: RemoteSignalingClient? = null
    internal var peerConnection: WebRtcPeerConnection? = null
    private var localIceJob: Job? = null
    private var startShareJob: Job? = null
    private val startShareMutex = Mutex()
    internal var currentShareMode: ShareMode? = null
    /**
     * One-shot flag: takeResumeControl returns it and resets it to false in the same call.
     */
    private var resumeScreenControlOnce = false
    private var hostScreenControl: HostScreenControlSession? = null

    companion object

    internal enum class ShareMode { UploadToHost, ReverseFromHost }

    internal fun startShare() {
        println("CLIENT_CONTROLLER: startShare() called")
        println("CLIENT_CONTROLLER: Current screenCaptureState = ${_state.value.screenCaptureState}")

        // CRITICAL: Don't start if we're awaiting user confirmation
        if (_state.value.screenCaptureState is ScreenCaptureState.AwaitingConfirmation) {
            println("CLIENT_CONTROLLER: Currently awaiting confirmation, ignoring startShare call")
            return
        }

        val existingJob = startShareJob
        if (existingJob?.isActive == true) {
            println("CLIENT_CONTROLLER: startShare already in progress, ignoring duplicate trigger")
            return
        }

        // UNDISPATCHED runs the body at once on the caller's thread up to its first suspension, so
        // tryLock happens before startShare() returns. If the body finishes without suspending,
        // the finally block clears startShareJob before this assignment stores the finished job;
        // the isActive check above still lets the next call through.
        startShareJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            // A busy lock drops the trigger rather than queueing it. The return sits outside the
            // try, so a mutex this call never took is never unlocked.
            if (!startShareMutex.tryLock()) {
                println("CLIENT_CONTROLLER: startShare lock busy, ignoring duplicate trigger")
                return@launch
            }
            try {
                // Re-read under the lock, since state may have changed between the earlier check
                // and acquiring it.
                val stateAtStart = _state.value
                if (stateAtStart.screenCaptureState is ScreenCaptureState.AwaitingConfirmation) {
                    println("CLIENT_CONTROLLER: Waiting for user confirmation, skipping startShare")
                    return@launch
                }
                // Skip only when all three hold; sharing without a peer connection falls through
                // and rebuilds.
                if (stateAtStart.connectionState == ClientConnectionState.Sharing &&
                    stateAtStart.screenCaptureState == ScreenCaptureState.Capturing &&
                    peerConnection != null
                ) {
                    println("CLIENT_CONTROLLER: Already sharing and capturing, skipping startShare")
                    return@launch
                }

                // Make sure we're connected to host
                val connectionState = stateAtStart.connectionState
                // Receiving counts as connected, so a share can start from the reverse direction.
                val isConnected = connectionState == ClientConnectionState.Connected ||
                        connectionState == ClientConnectionState.Sharing ||
                        connectionState == ClientConnectionState.Receiving
                val hasSignaling = signalingClient != null || remoteSignalingClient != null

                if (!hasSignaling || !isConnected) {
                    println("CLIENT_CONTROLLER: Cannot start share - not connected to host (state: ${_state.value.connectionState})")
                    _state.update {
                        it.copy(
                            screenCaptureState = ScreenCaptureState.Error(
                                "Not connected to host. Please wait for connection."
                            )
                        )
                    }
                    return@launch
                }

                val isWeb = getPlatformName().startsWith("Web")
                // Non-web clients send StopShare before cleanup, and a send failure here aborts
                // the start through the generic catch. Web clients send it just before the offer
                // and ignore failures.
                if (!isWeb) {
                    println("CLIENT_CONTROLLER: Sending preflight StopShare before new offer")
                    sendMessage(SignalingMessage.StopShare)
                }

                println("CLIENT_CONTROLLER: Cleaning up previous peer connection")
                // The old connection is torn down before capture begins, so it never overlaps the
                // new track.
                cleanupPeerConnection()
                suppressDiscovery()

                println("CLIENT_CONTROLLER: Starting screen capture")
                val videoTrack = startScreenCaptureWithCachedPermission()

                println("CLIENT_CONTROLLER: Screen capture started, creating peer connection")
                val pc = webRtcEngine.createPeerConnection(iceServers)
                // Assigned before the offer so the already-sharing check sees it.
                peerConnection = pc
                currentShareMode = ShareMode.UploadToHost

                observeRemoteTrack(pc)
                observeConnectionLost(pc)

                println("CLIENT_CONTROLLER: Adding local video track")
                pc.addLocalVideoTrack(videoTrack)

                // Desktop captures system audio only, with the microphone off.
                val audioOptions = if (getPlatformName().startsWith("Desktop", ignoreCase = true)) {
                    AudioCaptureOptions(microphone = false, systemAudio = true)
                } else {
                    AudioCaptureOptions.default
                }
                webRtcEngine.setAudioDiagnosticLogCallback { msg ->
                    scope.launch { logAudioDiagnostic(text = msg) }
                }
                // An audio failure is swallowed, so the share continues video-only.
                val localAudioTrack = runCatching {
                    webRtcEngine.startAudioCapture(audioOptions)
                }.getOrNull()
                if (localAudioTrack != null) {
                    println(
                        "CLIENT_CONTROLLER: Adding local audio track (mic=${audioOptions.microphone}, system=${audioOptions.systemAudio})",
                    )
                    pc.addLocalAudioTrack(localAudioTrack)
                } else {
                    println("CLIENT_CONTROLLER: Audio capture unavailable - continuing video-only")
                }

                getScreenInputInjector()?.let { injector ->
                    val dc = pc.createDataChannel("remote-input")
                    hostScreenControl = HostScreenControlSession(
                        scope = scope,
                        dataChannel = dc,
                        injector = injector,
                        targetPlatform = getPlatformName(),
                        onControlStateChanged = { state ->
                            _state.update { it.copy(hostScreenControlState = state) }
                            webRtcEngine.setInteractiveCapture(state == HostScreenControlState.Active)
                        },
                        takeResumeControl = {
                            val resume = resumeScreenControlOnce
                            resumeScreenControlOnce = false
                            resume
                        },
                    ).also { it.start() }
                }

                // Only one ICE forwarder runs, and it belongs to the current connection.
                localIceJob?.cancel()
                localIceJob = scope.launch {
                    pc.forwardLocalIce(this@DefaultClientController)
                }
                startDisplayRotationForwarding()
                startExternalCaptureEndWatch()

                println("CLIENT_CONTROLLER: Creating and setting offer")
                val offer = pc.createOffer()
                println("CLIENT_CONTROLLER: Original SDP offer created (length=${offer.sdp.length})")

                // Request high-quality video
                val modifiedOffer = modifySdpForHighQuality(offer)

                println("CLIENT_CONTROLLER: 📤 Setting local description with full-resolution constraints")
                println("CLIENT_CONTROLLER: Modified SDP preview (first 500 chars):")
                println(modifiedOffer.sdp.take(500))

                // The modified offer is both applied locally and sent, so the two SDPs match.
                pc.setLocalDescription(modifiedOffer)

                // After the suspending calls, a cancelled start stops here without sending
                // anything.
                if (!isActive) {
                    println("CLIENT_CONTROLLER: startShare cancelled before the offer went out")
                    return@launch
                }

                // Web clients send their StopShare right before the offer; failures are ignored
                if (isWeb) {
                    runCatching { sendMessage(SignalingMessage.StopShare) }
                }
                sendMessage(SignalingMessage.Offer(modifiedOffer))
                // The timeout starts only once the offer is out.
                startShareNegotiationTimeout(ShareMode.UploadToHost)

                // If cancelled after the offer went out, state is left unchanged.
                if (isActive) {
                    println("CLIENT_CONTROLLER: State -> Sharing")
                    _state.update {
                        it.copy(
                            connectionState = ClientConnectionState.Sharing,
                            screenCaptureState = ScreenCaptureState.Capturing,
                            remoteVideoTrack = null,
                            isReceivingVideo = false,
                        )
                    }
                    ScreenShareBackgroundExecution.begin("webrtc-share")
                } else {
                    println("CLIENT_CONTROLLER: startShare cancelled after the offer went out")
                }
            } catch (e: ScreenCaptureCancelledByUser) {
                println("CLIENT_CONTROLLER: Screen picker dismissed before a source was chosen")
                abandonForwardShareStart()
            } catch (e: ScreenCapturePermissionRequired) {
                println("CLIENT_CONTROLLER: Screen capture permission required")
                // Permission-required resets local share state without notifying the host, unlike
                // the failure paths.
                currentShareMode = null
                clearShareNegotiationTimeout()
                _state.update {
                    it.copy(screenCaptureState = ScreenCaptureState.PermissionRequired)
                }
                ScreenShareBackgroundExecution.end()
            } catch (e: ScreenCaptureNotSupported) {
                println("CLIENT_CONTROLLER: Screen capture not supported: ${e.message}")
                failForwardShareStart(
                    e.message ?: "Screen capture is not supported on this device.",
                    notifyHost = true,
                )
            } catch (e: Exception) {
                println("CLIENT_CONTROLLER: Screen capture failed: ${e.message}")
                e.printStackTrace()
                failForwardShareStart(
                    e.message ?: "Failed to start screen casting.",
                    notifyHost = true,
                )
            } finally {
                // Runs on every path after tryLock succeeds, including cancellation. Clearing the
                // job lets the next startShare through.
                startShareMutex.unlock()
                startShareJob = null
            }
        }
    }

}

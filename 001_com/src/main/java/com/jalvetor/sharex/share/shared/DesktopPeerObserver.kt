/*
 * Adapts WebRTC peer-connection callbacks into coroutine flows and routes remote media. Generated
 * ICE candidates go to iceCandidates, and a FAILED peer connection goes to connectionLost. Each
 * remote video track is de-duplicated by id, attached to byomVideoSink if one is set, and then
 * published on remoteTracks. Each remote audio track is enabled and sent either to byomAudioSink
 * or to a single RemoteAudioPlayer. Sinks should be assigned before tracks arrive, because routing
 * is decided when each track is first reported.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.media.MediaStream
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.video.VideoTrack
import kotlinx.coroutines.flow.MutableSharedFlow

class DesktopPeerObserver : PeerConnectionObserver {
  /**
   * Replay is 0, so candidates emitted while nobody is collecting are lost; with collectors, a
   * full 64-slot buffer makes tryEmit drop the candidate.
   */
  val iceCandidates = MutableSharedFlow<IceCandidateData>(extraBufferCapacity = 64)
  /**
   * Replay of 1 lets a collector that subscribes late still receive the most recent remote video
   * track.
   */
  val remoteTracks = MutableSharedFlow<VideoTrack>(replay = 1, extraBufferCapacity = 8)
  /**
   * Replay of 1 keeps the failure reason available to a collector that subscribes after the
   * failure.
   */
  val connectionLost = MutableSharedFlow<String>(replay = 1, extraBufferCapacity = 1)
  
  // Used by BYOM mode to redirect incoming audio + video to the
  // selected virtual audio/video devices.
  @Volatile var byomAudioSink: BYOMAudioSink? = null
  @Volatile var byomVideoSink: BYOMVideoSink? = null
  
  // Plays remote audio on the default output when BYOM is not active.
  @Volatile var remoteAudioPlayer: RemoteAudioPlayer? = null
  /**
   * Ids of video tracks already published, so a track reported by both onAddStream and onTrack is
   * emitted once; ids are never removed.
   */
  private val emittedTrackIds = mutableSetOf<String>()
  
  override fun onIceCandidate(candidate: RTCIceCandidate) {
    println("WEBRTC_ENGINE: ICE candidate generated")
    // The Boolean from tryEmit is ignored, so a rejected candidate is silently dropped.
    iceCandidates.tryEmit(candidate.toData())
  }

  /**
   * BYOM is inferred from either sink being set; here it only decides whether diagnostics are
   * forwarded.
   */
  private fun isByomConnection(): Boolean =
    byomAudioSink != null || byomVideoSink != null

  override fun onIceConnectionChange(state: RTCIceConnectionState) {
    println("WEBRTC_ENGINE (JVM): 🔌 ICE connection state changed to: $state")
    if (isByomConnection()) {
      BYOMDiagnostics.forward("BYOM_PC: ICE connection state: $state")
    }
  }

  override fun onConnectionChange(state: RTCPeerConnectionState) {
    println("WEBRTC_ENGINE (JVM): 🔗 Peer connection state changed to: $state")
    if (isByomConnection()) {
      BYOMDiagnostics.forward("BYOM_PC: peer connection state: $state")
    }
    // Only FAILED emits a loss; other states such as DISCONNECTED or CLOSED are just logged.
    if (state == RTCPeerConnectionState.FAILED) {
      connectionLost.tryEmit("peer connection failed")
    }
  }
  
  override fun onSignalingChange(state: RTCSignalingState) {
    println("WEBRTC_ENGINE (JVM): 📡 Signaling state changed to: $state")
  }
  
  override fun onAddStream(stream: MediaStream) {
    println("WEBRTC_ENGINE: onAddStream called - Video tracks: ${stream.videoTracks.size}, Audio tracks: ${stream.audioTracks.size}")
    stream.videoTracks.forEach { track ->
      emitRemoteTrackIfNew(track, source = "stream")
    }
    stream.audioTracks.forEach { track ->
      enableRemoteAudioTrack(track, source = "stream")
    }
  }
  
  override fun onTrack(transceiver: RTCRtpTransceiver) {
    println("WEBRTC_ENGINE: onTrack called")
    // Tracks that are neither video nor audio are ignored.
    when (val track = transceiver.receiver.track) {
      is VideoTrack -> emitRemoteTrackIfNew(track, source = "transceiver")
      is AudioTrack -> enableRemoteAudioTrack(track, source = "transceiver")
      else -> Unit
    }
  }

  /**
   * Any exception from enabling or attaching is caught by runCatching and only logged, never
   * rethrown.
   */
  private fun enableRemoteAudioTrack(track: AudioTrack, source: String) {
    runCatching {
      track.setEnabled(true)
      // BYOM mode: route audio to the selected virtual audio device.
      val byom = byomAudioSink
      if (byom != null) {
        byom.attachTo(track)
      } else if (remoteAudioPlayer == null) {
        // Default output playback: only one player is created.
        val player = RemoteAudioPlayer(track.id)
        track.addSink(player)
        remoteAudioPlayer = player
      }
    }.onSuccess {
      val routing = if (byomAudioSink != null) " → BYOM device" else " → default output"
      println("WEBRTC_ENGINE: 🔊 Remote audio track enabled ($source, id=${track.id})$routing")
      if (byomAudioSink != null) {
        BYOMDiagnostics.forward("BYOM_PC: remote audio track attached ($source, id=${track.id})")
      }
    }.onFailure { error ->
      println("WEBRTC_ENGINE: ❌ Failed to enable remote audio track (${track.id}): ${error.message}")
      if (byomAudioSink != null) {
        BYOMDiagnostics.forward("BYOM_PC: ❌ failed to attach remote audio track: ${error.message}")
      }
    }
  }
  
  private fun emitRemoteTrackIfNew(track: VideoTrack, source: String) {
    val trackId = track.id
    // add returns true only for an unseen id, e.g. "v1" from onAddStream gives true, then the same
    // "v1" from onTrack gives false.
    val shouldEmit = synchronized(emittedTrackIds) { emittedTrackIds.add(trackId!!) }
    if (shouldEmit) {
      val routing = if (byomVideoSink != null) " → BYOM Camera" else ""
      println("WEBRTC_ENGINE: ✅ Emitting remote video track ($source, id=$trackId)$routing")
      if (byomVideoSink != null) {
        BYOMDiagnostics.forward("BYOM_PC: remote video track attached ($source, id=$trackId)")
      }
      // BYOM mode: also mount the video sink.
      byomVideoSink?.attachTo(track)
      remoteTracks.tryEmit(track)
    } else {
      println("WEBRTC_ENGINE: Skipping duplicate remote video track ($source, id=$trackId)")
    }
  }
}

package com.jalvetor.sharex.share.shared

/**
 * Which audio sources should be captured for an outgoing share.
 *
 * [Default] enables both the microphone and system audio; [Disabled] enables
 * neither.
 */
data class AudioCaptureOptions(
    val microphone: Boolean = true,
    val systemAudio: Boolean = true,
) {
    /**
     * True when at least one source is on; only both flags false, as in Disabled, turns capture
     * off.
     */
    val isEnabled: Boolean get() = microphone || systemAudio

    companion object {
        val Default: AudioCaptureOptions = AudioCaptureOptions(microphone = true, systemAudio = true)
        val Disabled: AudioCaptureOptions = AudioCaptureOptions(microphone = false, systemAudio = false)
    }
}

package com.jalvetor.sharex.share.shared

/** Video bandwidth asked for when the caller names none (the desktop encoder's 6.5 Mbps start). */
private const val DEFAULT_VIDEO_MAX_KBPS = 6500

/**
 * Asks for full-quality video in [sdp]: every video section gets a `b=AS` line of [maxKbps]
 * (default 6500 kbps), replacing any it had, so neither side caps the video below that.
 * Other sections and lines are left as they are; the line ending of the input is kept.
 */
fun applyHighQualityVideoSdpHints(
    sdp: SessionDescriptionData,
    platform: String,
    tag: String,
    maxKbps: Int? = null,
): SessionDescriptionData {
    val kbps = maxKbps ?: DEFAULT_VIDEO_MAX_KBPS
    val lineEnd = if (sdp.sdp.contains("\r\n")) "\r\n" else "\n"
    val out = mutableListOf<String>()
    var inVideo = false
    var videoSections = 0
    for (line in sdp.sdp.split(lineEnd)) {
        if (line.startsWith("m=")) inVideo = line.startsWith("m=video")
        // The old bandwidth line of a video section is dropped; the new one follows its c= line.
        if (inVideo && line.startsWith("b=AS:")) continue
        out += line
        if (line.startsWith("m=video")) videoSections++
        if (inVideo && line.startsWith("c=")) out += "b=AS:$kbps"
    }
    println("$tag: SDP video hints applied (sections=$videoSections, maxKbps=$kbps, platform=$platform)")
    return sdp.copy(sdp = out.joinToString(lineEnd))
}

/*
 * Serializable ICE candidate carrying its media id and m-line index.
 */
package com.jalvetor.sharex.share.shared

import kotlinx.serialization.Serializable

@Serializable
data class IceCandidateData(
    val sdpMid: String,
    val sdpMLineIndex: Int,
    val candidate: String,
)

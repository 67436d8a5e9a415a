package com.jalvetor.sharex.share.shared

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SdpType {
    @SerialName("offer") Offer,
    @SerialName("answer") Answer,
}

@Serializable
data class SessionDescriptionData(
    val type: SdpType,
    val sdp: String,
)

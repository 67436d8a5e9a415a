package com.jalvetor.sharex.share.shared

/**
 * A sharing quality level. [wireName] is its lowercase serialized form; unknown names
 * fall back to [Standard].
 */
enum class VideoQualityProfile {
    Reduced,
    Standard,
    High;

    val wireName: String get() = name.lowercase()

    companion object {
        fun fromWireName(name: String?): VideoQualityProfile {
            // Null, blank or unknown names fall back to Standard; matching trims and ignores case,
            // so " HIGH " gives High.
            val normalized = name?.trim()?.lowercase()
            return entries.firstOrNull { it.wireName == normalized } ?: Standard
        }
    }
}

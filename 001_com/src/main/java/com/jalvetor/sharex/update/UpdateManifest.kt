package com.jalvetor.sharex.update

import kotlinx.serialization.Serializable

/**
 * Self-update feed manifest.
 *
 * @property version Target versionName for the update.
 * @property url Download URL of the APK.
 * @property notes Human release notes.
 * @property mandatory Whether the update is mandatory.
 * @property minSupportedVersion Optional minimum supported installed versionName.
 * @property sha256 Optional SHA-256 of the APK bytes.
 * @property sizeBytes Optional expected APK byte length.
 */
@Serializable
data class UpdateManifest(
    val version: String = "",
    val url: String = "",
    val notes: String = "",
    val mandatory: Boolean = false,
    val minSupportedVersion: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
)

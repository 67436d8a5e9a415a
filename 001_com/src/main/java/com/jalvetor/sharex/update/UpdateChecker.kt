package com.jalvetor.sharex.update

import com.jalvetor.sharex.share.shared.APP_VERSION
import com.jalvetor.sharex.share.shared.NetworkConfig
import com.jalvetor.sharex.share.shared.JalvetorEnvironment
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.http.Url
import kotlinx.coroutines.withTimeout

/**
 * Runs the update check. Bounded by [MANIFEST_TIMEOUT_MS]: any failure/timeout/malformed
 * manifest maps to "no update" and is swallowed.
 */
class UpdateChecker(
    private val client: HttpClient,
    private val currentVersionName: String = APP_VERSION,
    private val environment: JalvetorEnvironment = NetworkConfig.environment,
    private val os: DesktopOs? = currentDesktopOs(),
) {

    /**
     * Whether the running build may self-update.
     * True only on a desktop OS, in PROD, with a parseable version.
     * Cheap, side-effect free.
     */
    val isEligible: Boolean
        get() {
            if (os == null) return false
            if (environment != JalvetorEnvironment.PROD) return false
            if (AppVersion.parseOrNull(currentVersionName) == null) return false
            return true
        }

    /**
     * Decides what to offer for this launch, or null when there is nothing / anything is off.
     * Network/format failures simply yield null.
     */
    suspend fun check(): UpdateDecision? {
        // Checked apart from isEligible so a non-null os is at hand for manifestUrl(os) below.
        val os = os ?: return null
        if (!isEligible) return null
        val current = AppVersion.parseOrNull(currentVersionName) ?: return null
        // withTimeout throws TimeoutCancellationException on expiry; runCatching turns it, and any
        // HTTP or decoding error, into null.
        val manifest = runCatching {
            withTimeout(MANIFEST_TIMEOUT_MS) {
                client.get {
                    url(Url(manifestUrl(os)))
                    header("Cache-Control", "no-cache")
                }.body<UpdateManifest>()
            }
        }.getOrNull() ?: return null

        val latest = AppVersion.parseOrNull(manifest.version) ?: return null
        // URL checks run before the version comparison, so a manifest with a bad URL gives null
        // even when no update is due.
        if (manifest.url.isBlank()) return null
        // Only https download urls are accepted.
        if (!manifest.url.startsWith("https://")) return null
        if (latest <= current) return UpdateDecision.UpToDate

        val min = AppVersion.parseOrNull(manifest.minSupportedVersion)
        // An unparseable minSupportedVersion is ignored, and mandatory then rests on the manifest
        // flag alone.
        val mandatory = manifest.mandatory || (min != null && current < min)
        return UpdateDecision.Available(manifest, mandatory)
    }

    private companion object {
        /** Manifest fetch budget. */
        const val MANIFEST_TIMEOUT_MS = 15_000L
    }
}

/** Current desktop OS, or null on mobile/other (updates are desktop-only). */
internal fun currentDesktopOs(): DesktopOs? {
    // A missing property reads as empty and falls through to null.
    val name = System.getProperty("os.name", "").lowercase()
    return when {
        // Mac is matched first because "darwin" contains "win" and would otherwise map to WINDOWS.
        name.contains("mac") || name.contains("darwin") -> DesktopOs.MAC
        name.contains("win") -> DesktopOs.WINDOWS
        else -> null
    }
}

private const val MANIFEST_BASE = "https://downloads.example/assets"

/** Latest-release manifest URL for the given OS. */
internal fun manifestUrl(os: DesktopOs): String = when (os) {
    DesktopOs.MAC -> "$MANIFEST_BASE/drishya_darwin_latest.json"
    DesktopOs.WINDOWS -> "$MANIFEST_BASE/drishya_windows_latest.json"
}

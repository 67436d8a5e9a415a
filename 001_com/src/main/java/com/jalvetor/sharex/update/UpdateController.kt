package com.jalvetor.sharex.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.jalvetor.sharex.share.shared.APP_VERSION
import com.jalvetor.sharex.share.shared.createHttpClient
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the update state machine and orchestrates check → download → install.
 * Composables observe [state]; the download + stage work runs in [scope].
 *
 * [onQuitForInstall] is invoked once the installer is launched, so the host
 * can exit the app and let the installer replace it.
 */
class UpdateController(
    private val scope: CoroutineScope,
    private val onQuitForInstall: () -> Unit,
    private val os: DesktopOs? = currentDesktopOs(),
    private val checker: UpdateChecker = UpdateChecker(sharedClient),
    private val downloader: UpdateDownloader = UpdateDownloader(sharedClient),
    private val installers: (DesktopOs) -> UpdateInstaller = ::installerFor,
) {
    /**
     * Compose-observable, so each assignment recomposes readers. Only this class moves it between
     * states.
     */
    var state: UpdateUiState by mutableStateOf(UpdateUiState.Hidden)
        private set

    /** The still-actionable update found at launch, remembered even when UI was hidden. */
    var pending: UpdateDecision.Available? by mutableStateOf(null)
        private set

    /** Installed app version. */
    val currentVersion: String
        get() = APP_VERSION

    /**
     * The one in-flight launch check or download. A new update run cancels it first.
     */
    private var job: Job? = null

    /**
     * Kicks off the launch-time check. No-op off-desktop or when the checker
     * reports the build as not eligible for updates.
     */
    fun checkOnLaunch() {
        // A null os means not a supported desktop, so neither pending nor state ever changes.
        if (os == null || !checker.isEligible) return
        job =
            scope.launch {
                val decision = checker.check()
                // UpToDate leaves both pending and state untouched.
                if (decision !is UpdateDecision.Available) return@launch

                // Remember the update even when the dialog is suppressed (snoozed)
                // so an explicit "Check for updates" can surface it.
                pending = decision

                // Optional update the user snoozed earlier → stay quiet.
                if (!decision.forced && UpdateSnooze.isSnoozed(decision.manifest.version)) {
                    return@launch
                }
                state = UpdateUiState.Available(decision.manifest, decision.forced)
            }
    }

    /** User tapped "Update now" (or "Retry" after a failure). */
    fun onUpdateNow() {
        // Allow restart from either a fresh prompt or a failed run.
        val manifest: UpdateManifest
        val forced: Boolean
        when (val s = state) {
            is UpdateUiState.Available -> {
                manifest = s.manifest
                forced = s.forced
            }

            is UpdateUiState.Failed -> {
                manifest = s.manifest
                forced = s.forced
            }

            else -> {
                return
            }
        }
        // Without an os, tapping leaves the dialog in its current Available or Failed state.
        val os = os ?: return

        // Cancelling stops an earlier run from still writing state or touching the work dir
        // alongside this one.
        job?.cancel()
        job =
            scope.launch {
                state = UpdateUiState.Downloading(0f, forced)
                // Any exception from setup, download or staging ends in Failed rather than
                // escaping the coroutine.
                runCatching {
                    val workDir = updateWorkDir(os)
                    // Fresh staging dir — drop anything left by a prior/failed run.
                    workDir.listFiles()?.forEach { it.deleteRecursively() }

                    val packageFile =
                        downloader.download(manifest, os, workDir) { progress ->
                            state = UpdateUiState.Downloading(progress, forced)
                        }

                    state = UpdateUiState.Installing(forced)
                    val installer = installers(os)
                    // Stage the downloaded package before launching the installer.
                    installer.stage(packageFile, workDir)
                }.onSuccess { staged ->
                    // Launch the installer, then let the host quit the app.
                    staged.launch()
                    // Runs only after a successful stage, so a failed run never asks the host to
                    // quit.
                    onQuitForInstall()
                }.onFailure { e ->
                    println("OTA: update failed — ${e::class.simpleName}: ${e.message}")
                    // Keeps manifest and forced so a Retry through onUpdateNow can restart the
                    // same update.
                    state = UpdateUiState.Failed(manifest, forced)
                }
            }
    }

    /** User tapped "Later" on an optional update. No-op for forced updates. */
    fun onLater() {
        val s = state as? UpdateUiState.Available ?: return
        if (s.forced) return
        UpdateSnooze.snooze(s.manifest.version)
        // onShowPendingUpdate is the explicit path back to this version.
        state = UpdateUiState.Hidden
    }

    /**
     * The explicit re-prompt path for a dismissed update. No-op when the dialog
     * isn't Hidden — i.e. an update is already showing; otherwise re-shows the
     * remembered pending update. An explicit ask overrides the per-version
     * snooze, so it sets state directly rather than going through the
     * snooze-respecting [checkOnLaunch].
     */
    fun onShowPendingUpdate() {
        // Only Hidden counts as dismissed. Downloading, Installing and Failed are left alone too.
        if (state != UpdateUiState.Hidden) return
        val p = pending ?: return
        state = UpdateUiState.Available(p.manifest, p.forced)
    }

    /** Dismiss a failure banner — only permitted for optional updates. */
    fun onDismissFailure() {
        val s = state as? UpdateUiState.Failed ?: return
        if (s.forced) return // forced must stay visible until it succeeds
        state = UpdateUiState.Hidden
    }

    /**
     * Lazy and shared: one client is built on first use by any controller relying on the defaults.
     */
    private companion object {
        // Shared client for the whole update flow — see [createHttpClient].
        private val sharedClient: HttpClient by lazy { createHttpClient() }
    }
}

/** Remembers an [UpdateController] bound to the composition's coroutine scope. */
@Composable
fun rememberUpdateController(onQuitForInstall: () -> Unit): UpdateController {
    val scope = rememberCoroutineScope()
    // No keys, so the controller and the onQuitForInstall it captured survive recomposition. Later
    // lambdas are ignored.
    return remember { UpdateController(scope, onQuitForInstall) }
}

package com.jalvetor.sharex.share.shared

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Self-healing install of the BYOM Camera container app.
 *
 * Checks `systemextensionsctl` for the BYOM Camera extension state and
 * re-runs the install whenever the extension is not active OR the bundled
 * container build's content hash differs from the one stamped at last install.
 */
object MacosByomCameraInstaller {

    private const val APP_ZIP = "native/macos/BYOMCamera.app.zip"
    private const val APP_NAME = "BYOM Camera.app"
    private const val APP_PATH = "/Applications/$APP_NAME"
    private const val EXT_ID = "com.jalvetor.sharex.byomcamera.extension"

    private val MARKER = File(System.getProperty("user.home"), ".sharex/byom_camera_build")

    private val ran = AtomicBoolean(false)

    private fun sha256(ins: InputStream): String {
        val md = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(65536)
        while (true) {
            val n = ins.read(buf)
            if (n < 0) break
            md.update(buf, 0, n)
        }
        // Produces 64 lowercase hex characters, the same form written to the marker.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    private fun bundledSha(): String? =
        javaClass.classLoader.getResourceAsStream(APP_ZIP)?.use { sha256(it) }

    private fun installedSha(): String? = runCatching {
        if (MARKER.isFile) MARKER.readText().trim() else null
    }.getOrNull()?.ifEmpty { null }

    /** systemextensionsctl state tokens for the BYOM Camera extension, e.g. "activated enabled". */
    private fun extensionStates(): List<String> = runCatching {
        val p = ProcessBuilder("systemextensionsctl", "list")
            .redirectErrorStream(true).start()
        val out = p.inputStream.readAllBytes().decodeToString()
        // The exit status is ignored and only the output is parsed. Any failure yields an empty
        // list, which reads as not active.
        p.waitFor()
        out.lineSequence()
            .filter { it.contains(EXT_ID) }
            .mapNotNull { Regex("\\[([^\\]]+)\\]").find(it)?.groupValues?.get(1) }
            .toList()
    }.getOrDefault(emptyList())

    private fun extensionActive(): Boolean =
        extensionStates().any { it == "activated enabled" }

    /**
     * Install the latest bundled container if needed. Invokes [diag] with log
     * lines. Safe to call repeatedly; only the first call per process does work.
     *
     * Returns true when the extension is active + up-to-date or activation
     * has been requested.
     */
    fun ensureLatestInstalled(diag: (String) -> Unit): Boolean {
        // The flag is set before any work, so every later call in this process returns true
        // without re-checking, whatever the first call's outcome.
        if (!ran.compareAndSet(false, true)) return true
        val bundled = bundledSha()
        if (bundled == null) {
            diag("BYOM_CAMERA: ⚠️ BYOMCamera.app.zip not bundled — cannot self-install")
            return false
        }
        val states = extensionStates()
        val active = states.any { it == "activated enabled" }
        // Both conditions are needed. A missing, empty or unreadable marker never equals the
        // bundled hash, so it counts as changed.
        if (active && installedSha() == bundled) {
            diag("BYOM_CAMERA: extension active + up to date (${bundled.take(12)}…)")
            return true
        }
        diag(
            when {
                !active -> "BYOM_CAMERA: extension not active (states=$states) — installing + requesting activation"
                else -> "BYOM_CAMERA: extension build changed (installed=${installedSha() ?: "unstamped"}, bundled=${bundled.take(12)}…) — updating"
            }
        )
        // Warn when a previous uninstall is still staged; macOS will re-ask for approval.
        if (!active && states.any { it.contains("uninstall") }) {
            diag("BYOM_CAMERA: a previous uninstall is staged until reboot — a fresh activation request recovers it, but macOS will ask for approval again")
        }
        // Extract the bundled container via the system tool (`ditto`).
        val tmpZip = File.createTempFile("BYOMCamera", ".zip").also { z ->
            javaClass.classLoader.getResourceAsStream(APP_ZIP)!!.use { input ->
                z.outputStream().use { out -> input.copyTo(out) }
            }
        }
        val extractDir = Files.createTempDirectory("sharex_camera").toFile()
        val ditto = runCatching {
            val p = ProcessBuilder("ditto", "-xk", tmpZip.absolutePath, extractDir.absolutePath)
                .redirectErrorStream(true).start()
            // Output is drained before `waitFor` so a full pipe cannot block the child process.
            p.inputStream.readAllBytes(); p.waitFor()
        }.getOrDefault(-1)
        // The temporary copies go once used: the zip after extraction, the extracted app once
        // placed or on failure.
        tmpZip.delete()
        val src = File(extractDir, APP_NAME)
        if (ditto != 0 || !src.isDirectory) {
            diag("BYOM_CAMERA: ⚠️ container app extract failed (ditto=$ditto)")
            extractDir.deleteRecursively()
            return false
        }
        // Place into /Applications: plain copy when the dir is user-writable,
        // falling back to an AppleScript admin prompt.
        val place = runCatching {
            // The old bundle is removed first so files dropped from the new build do not linger,
            // because `ditto` merges into an existing destination.
            val p = ProcessBuilder(
                "sh", "-c",
                "rm -rf '${APP_PATH}' && ditto '${src.absolutePath}' '${APP_PATH}'"
            ).redirectErrorStream(true).start()
            p.inputStream.readAllBytes(); p.waitFor()
        }.getOrDefault(-1)
        // The exit code alone is not trusted. The app directory must also exist afterwards.
        if (place != 0 || !File(APP_PATH).isDirectory) {
            diag("BYOM_CAMERA: /Applications not user-writable — retrying with admin prompt")
            val script =
                "rm -rf '$APP_PATH'; ditto '${src.absolutePath}' '$APP_PATH'"
            val osa = runCatching {
                ProcessBuilder(
                    "osascript", "-e",
                    "do shell script \"${script.replace("\"", "\\\"")}\" with administrator privileges with prompt \"ShareX needs to install the BYOM Camera helper.\""
                ).redirectErrorStream(true).start()
            }.getOrNull()
            osa?.inputStream?.readAllBytes()
            val ok = osa != null && osa.waitFor() == 0
            if (!ok || !File(APP_PATH).isDirectory) {
                diag("BYOM_CAMERA: ⚠️ failed to install container app to /Applications")
                extractDir.deleteRecursively()
                return false
            }
        }
        extractDir.deleteRecursively()
        // Terminate any running instance so the activation request runs under
        // the freshly installed bundle.
        runCatching {
            // The exit code is ignored. `killall` fails when no instance is running, which is fine
            // here.
            ProcessBuilder("killall", "BYOM Camera").redirectErrorStream(true).start()
                .also { it.inputStream.readAllBytes() }.waitFor()
        }
        // Launch the installed container app, which requests the extension activation.
        val opened = runCatching {
            ProcessBuilder("open", APP_PATH).start().waitFor()
        }.getOrDefault(-1)
        if (opened != 0) {
            diag("BYOM_CAMERA: ⚠️ could not launch container app to request activation")
            return false
        }
        // The hash is stamped only after launch succeeds, so a failed install leaves the old stamp
        // and the next process retries. A failed write is ignored and just forces a reinstall next
        // time.
        runCatching {
            MARKER.parentFile?.mkdirs()
            MARKER.writeText(bundled)
        }
        diag("BYOM_CAMERA: ✅ activation requested. If prompted, approve “BYOM Camera” in System Settings → General → Login Items & Extensions, then reselect the camera in your meeting app.")
        return true
    }
}

package com.jalvetor.sharex.share.shared

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Self-healing install of the Windows BYOM Camera bridge: a DirectShow source filter, bundled as
 * a classpath resource, that shows the frames [BYOMVideoSink] serves on 127.0.0.1:8899 as a
 * camera. It is copied to a per-user folder and registered with regsvr32 (one UAC prompt)
 * whenever the bundled build's hash differs from the one stamped at the last install. Windows
 * only; a no-op elsewhere.
 */
object WindowsByomCameraInstaller {

    private const val FILTER_DLL = "native/windows/BYOMCamera.dll"

    private val INSTALL_DIR = File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "ShareX")
    private val MARKER = File(System.getProperty("user.home"), ".sharex/byom_camera_build_windows")

    private val ran = AtomicBoolean(false)

    /** Installs the bundled filter if needed; only the first call per process does work. */
    fun ensureInstalled(log: (String) -> Unit) {
        if (!System.getProperty("os.name", "").lowercase().contains("windows")) return
        if (!ran.compareAndSet(false, true)) return
        val bytes = javaClass.classLoader.getResourceAsStream(FILTER_DLL)?.use { it.readBytes() } ?: run {
            log("BYOM_CAMERA: ⚠️ BYOMCamera.dll not bundled — cannot self-install")
            return
        }
        val bundled = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val dll = File(INSTALL_DIR, "BYOMCamera.dll")
        val installed = runCatching { MARKER.readText().trim() }.getOrNull()
        if (dll.isFile && installed == bundled) {
            log("BYOM_CAMERA: camera filter up to date (${bundled.take(12)}…)")
            return
        }
        log("BYOM_CAMERA: camera filter ${if (dll.isFile) "changed" else "not installed"} — installing (admin prompt shown)")
        val copied = runCatching {
            INSTALL_DIR.mkdirs()
            dll.writeBytes(bytes)
        }
        if (copied.isFailure) {
            // A registered filter in use by a meeting app keeps its DLL locked.
            log("BYOM_CAMERA: ⚠️ could not write $dll: ${copied.exceptionOrNull()?.message}")
            return
        }
        // regsvr32 needs elevation to register the COM server machine-wide.
        val rc = runCatching {
            val p = ProcessBuilder(
                "powershell", "-NoProfile", "-Command",
                "\$p = Start-Process regsvr32 -ArgumentList '/s','\"${dll.absolutePath}\"' -Verb RunAs -Wait -PassThru; exit \$p.ExitCode",
            ).redirectErrorStream(true).start()
            // Output is drained before waitFor so a full pipe can't block the child.
            p.inputStream.readAllBytes()
            p.waitFor()
        }.getOrDefault(-1)
        if (rc != 0) {
            log("BYOM_CAMERA: ⚠️ camera filter registration failed or was cancelled (exit=$rc)")
            return
        }
        // Stamped only after a successful registration, so a failed install retries next run.
        runCatching {
            MARKER.parentFile?.mkdirs()
            MARKER.writeText(bundled)
        }
        log("BYOM_CAMERA: ✅ camera filter installed — reselect the camera in your meeting app")
    }
}

package com.jalvetor.sharex.update

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Windows installer handoff.
 *
 * Runs the downloaded `.exe` silently (`/quiet`) from a detached helper script
 * that waits for the current process to exit first, then relaunches the app
 * once the installer is done.
 *
 * If the silent install reports an error, the helper re-runs the installer
 * interactively instead.
 */
class WindowsUpdateInstaller : UpdateInstaller {

    override suspend fun stage(downloaded: File, workDir: File): StagedUpdate = withContext(Dispatchers.IO) {
        // Fails the whole stage with IllegalStateException when java.home has no existing parent
        // directory.
        val installDir = currentInstallDir()
            ?: error("Could not locate the ShareX install directory")

        // Prefer the known launcher name; otherwise take the first .exe in the install directory.
        val appExe = File(installDir, "Share X.exe").takeIf { it.isFile }
            ?: installDir.listFiles()?.firstOrNull { it.extension.equals("exe", ignoreCase = true) }
            ?: error("Could not locate the ShareX executable")

        val script = File(workDir, "apply-update.cmd")
        // Lines are rejoined with CRLF, the line ending cmd.exe batch files expect.
        script.writeText(
            """
            @echo off
            rem Detached by ShareX just before it quits. Waits for the old process
            rem to exit, runs the installer, then relaunches the app.
            setlocal
            set "PID=%1"

            :wait
            tasklist /FI "PID eq %PID%" 2>nul | find "%PID%" >nul
            if not errorlevel 1 (
              timeout /t 1 /nobreak >nul
              goto wait
            )

            start "" /wait "${downloaded.absolutePath}" /quiet /norestart
            rem jpackage's EXE is a WiX bundle and should accept /quiet. If this
            rem build does not, fall back to the interactive installer rather than
            rem silently leaving the user un-updated.
            if errorlevel 1 start "" /wait "${downloaded.absolutePath}"

            start "" "${appExe.absolutePath}"
            """.trimIndent().replace("\n", "\r\n"),
        )

        // Staging only writes the script; nothing runs until the returned StagedUpdate is invoked.
        StagedUpdate {
            // This process's pid becomes %1, so the script polls tasklist until this app has
            // exited before installing.
            ProcessBuilder(
                "cmd.exe", "/c", script.absolutePath,
                ProcessHandle.current().pid().toString(),
            ).start()
        }
    }

    /**
     * The install directory is taken to be the parent of `java.home`.
     */
    private fun currentInstallDir(): File? {
        val javaHome = File(System.getProperty("java.home"))
        return javaHome.parentFile?.takeIf { it.isDirectory }
    }
}

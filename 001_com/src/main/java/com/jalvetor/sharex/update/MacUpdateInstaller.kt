package com.jalvetor.sharex.update

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs a downloaded update by letting a detached shell script do the swap.
 *
 * The swap obviously has to happen while the old bundle is not running, which
 * means this process cannot wait on it. So [stage] prepares everything it can
 * possibly fail on — mounting, validation, copying out of the disk image —
 * and defers only the swap itself to an independent `/bin/sh` that waits for
 * this pid, replaces the bundle, and relaunches.
 *
 * The caller must therefore quit immediately after [StagedUpdate.launch].
 */
class MacUpdateInstaller : UpdateInstaller {

    override suspend fun stage(downloaded: File, workDir: File): StagedUpdate =
        withContext(Dispatchers.IO) {
            val target = currentAppBundle()
                ?: error("Could not locate the running .app bundle")
            // An unsigned running app aborts here, before anything is mounted or written.
            val expectedTeam = teamIdentifier(target)
                ?: error("The running app is not signed; refusing to trust an update")

            // Both directories are wiped on each run, so leftovers from an earlier attempt cannot
            // mix with this image.
            val mountPoint = File(workDir, "mnt").apply { deleteRecursively(); mkdirs() }
            val staged = File(workDir, "staged").apply { deleteRecursively(); mkdirs() }

            val (attachCode, attachOut) = exec(
                "hdiutil", "attach",
                "-nobrowse", "-noautoopen", "-readonly",
                "-mountpoint", mountPoint.absolutePath,
                downloaded.absolutePath,
            )
            if (attachCode != 0) error("Could not mount the update disk image: ${attachOut.trim()}")

            // The bundle is copied out before the finally block detaches the image, because the
            // script runs after the mount is gone.
            val stagedApp = try {
                // Only the first .app at the image root is used; a null listing also lands on this
                // error.
                val newApp = mountPoint.listFiles()?.firstOrNull { it.name.endsWith(".app") }
                    ?: error("No .app found inside the update disk image")

                // Verify before it replaces anything.
                val (verifyCode, verifyOut) = exec(
                    "codesign", "--verify", "--deep", "--strict", newApp.absolutePath,
                )
                if (verifyCode != 0) error("Update signature is invalid: ${verifyOut.trim()}")

                val actualTeam = teamIdentifier(newApp)
                // A team that cannot be read leaves actualTeam null, which never equals the
                // non-null expectedTeam, so the update is rejected.
                if (actualTeam != expectedTeam) {
                    error("Update is signed by team $actualTeam, expected $expectedTeam")
                }

                val (assessCode, assessOut) = exec(
                    "spctl", "--assess", "--type", "execute", newApp.absolutePath,
                )
                if (assessCode != 0) error("Update is not notarized: ${assessOut.trim()}")

                val appCopy = File(staged, newApp.name)
                val (dittoCode, dittoOut) = exec("ditto", newApp.absolutePath, appCopy.absolutePath)
                if (dittoCode != 0) error("Could not stage the update: ${dittoOut.trim()}")
                appCopy
            } finally {
                // Runs on every failure path too, so a rejected image is never left mounted.
                exec("hdiutil", "detach", mountPoint.absolutePath, "-quiet")
            }

            // ${'$'} emits a literal $ for the shell; only shellQuote output is interpolated from
            // Kotlin.
            val script = File(workDir, "apply-update.sh")
            script.writeText(
                """
                #!/bin/sh
                # Detached by ShareX just before it quits. Waits for the old process to
                # go away, swaps the bundle, and relaunches.
                PID="$1"
                while kill -0 "${'$'}PID" 2>/dev/null; do sleep 0.3; done
                sleep 0.5

                TARGET=${shellQuote(target.absolutePath)}
                STAGED=${shellQuote(stagedApp.absolutePath)}
                BACKUP="${'$'}TARGET.sharex-old"

                rm -rf "${'$'}BACKUP"
                mv "${'$'}TARGET" "${'$'}BACKUP" || exit 1
                if ditto "${'$'}STAGED" "${'$'}TARGET"; then
                  rm -rf "${'$'}BACKUP"
                else
                  # Put the working app back rather than leaving the user with nothing.
                  rm -rf "${'$'}TARGET"
                  mv "${'$'}BACKUP" "${'$'}TARGET"
                fi
                xattr -dr com.apple.quarantine "${'$'}TARGET" 2>/dev/null
                open "${'$'}TARGET"
                """.trimIndent(),
            )
            // The exit code is ignored because the script is started through /bin/sh, not executed
            // directly.
            exec("chmod", "+x", script.absolutePath)

            StagedUpdate {
                // The script has to outlive this JVM.
                ProcessBuilder("/bin/sh", script.absolutePath, ProcessHandle.current().pid().toString())
                    .start()
            }
        }

    // Single-quotes a value for /bin/sh so paths cannot break out of the assignment.
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    private fun currentAppBundle(): File? {
        // java.home lives inside the bundle — walk up to the nearest .app.
        var dir: File? = File(System.getProperty("java.home"))
        while (dir != null) {
            // The innermost enclosing .app wins, starting with java.home itself.
            if (dir.name.endsWith(".app")) return dir
            dir = dir.parentFile
        }
        return null
    }

    // Runs a command to its end; stderr is merged into the output because codesign -dv prints there.
    private fun exec(vararg command: String): Pair<Int, String> {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private fun teamIdentifier(bundle: File): String? {
        val (code, out) = exec("codesign", "-dv", "--verbose=4", bundle.absolutePath)
        if (code != 0) return null
        return out.lineSequence()
            .firstOrNull { it.startsWith("TeamIdentifier=") }
            ?.removePrefix("TeamIdentifier=")
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it != "not set" }
    }
}

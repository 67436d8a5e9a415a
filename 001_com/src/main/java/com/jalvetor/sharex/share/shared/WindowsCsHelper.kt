package com.jalvetor.sharex.share.shared

import java.io.File
import java.security.MessageDigest

/**
 * Compiles the C# helpers bundled as classpath resources with the .NET Framework compiler
 * (csc.exe, shipped with Windows 10+) and caches the executable by source hash in the OS temp
 * dir, like the macOS Swift helpers. Windows only; elsewhere there is nothing to compile.
 */
object WindowsCsHelper {

    /**
     * Returns the path of the compiled [name].exe for the C# source at [resource], compiling it
     * when the cached build is missing or stale; null when it can't be had. [log] gets the
     * progress lines.
     */
    @Synchronized
    fun getOrCompile(resource: String, name: String, log: (String) -> Unit): String? {
        if (!System.getProperty("os.name", "").lowercase().contains("windows")) return null
        return try {
            val source = javaClass.classLoader?.getResourceAsStream(resource)
                ?.bufferedReader()?.use { it.readText() }
                ?: run {
                    log("WINDOWS_HELPER: $resource not found in resources")
                    return null
                }
            // First 8 digest bytes as 16 hex characters; any source change forces a recompile.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(source.toByteArray())
                .take(8)
                .joinToString("") { "%02x".format(it) }

            val cacheDir = File(System.getProperty("java.io.tmpdir"), "sharex-audio-helpers").also { it.mkdirs() }
            val exe = File(cacheDir, "$name.exe")
            val hashFile = File(cacheDir, "$name.hash")
            if (exe.isFile && hashFile.isFile && hashFile.readText().trim() == hash) {
                log("WINDOWS_HELPER: Using cached $name at $exe")
                return exe.absolutePath
            }

            val csc = cscPath() ?: run {
                log("WINDOWS_HELPER: csc.exe not found — .NET Framework 4 is required")
                return null
            }
            val sourceFile = File(cacheDir, "$name.cs")
            sourceFile.writeText(source)
            log("WINDOWS_HELPER: Compiling $name...")
            val compile = ProcessBuilder(
                csc, "/nologo", "/optimize+", "/target:exe",
                "/out:${exe.absolutePath}",
                sourceFile.absolutePath,
            ).redirectErrorStream(true).start()
            // Output is drained before waitFor so verbose diagnostics can't fill the pipe.
            val output = compile.inputStream.bufferedReader().readText()
            val rc = compile.waitFor()
            sourceFile.delete()
            if (rc != 0 || !exe.isFile) {
                log("WINDOWS_HELPER: $name compilation failed (exit=$rc):\n$output")
                return null
            }
            // Written only after a successful compile, so a failed build never matches.
            hashFile.writeText(hash)
            log("WINDOWS_HELPER: $name compiled at $exe")
            exe.absolutePath
        } catch (e: Exception) {
            log("WINDOWS_HELPER: $name preparation failed: ${e.message}")
            null
        }
    }

    /** The newest .NET Framework csc.exe, 64-bit first. */
    private fun cscPath(): String? {
        val windir = System.getenv("WINDIR") ?: "C:\\Windows"
        return listOf("Framework64", "Framework")
            .flatMap { fw ->
                File(windir, "Microsoft.NET\\$fw").listFiles { f -> f.isDirectory && f.name.startsWith("v") }
                    ?.sortedByDescending { it.name }
                    ?.map { File(it, "csc.exe") }
                    .orEmpty()
            }
            .firstOrNull { it.isFile }
            ?.absolutePath
    }
}

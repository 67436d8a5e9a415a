package com.jalvetor.sharex.update

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The update's working directory: a fixed folder under the system temp dir, so it outlives this
 * process (the detached install script reads from it after exit). The controller empties it on
 * each run.
 */
internal fun updateWorkDir(os: DesktopOs): File =
    File(System.getProperty("java.io.tmpdir"), "sharex-update-${os.name.lowercase()}").apply { mkdirs() }

/** Streams the package named by a manifest into the work dir and checks it against the manifest. */
class UpdateDownloader(private val client: HttpClient) {

    /**
     * Downloads [manifest]'s url into [workDir] (.dmg on macOS, .exe on Windows), reporting
     * progress 0f..1f from Content-Length, else from sizeBytes. Throws when the server refuses,
     * or when sizeBytes or sha256 are given and don't match.
     */
    suspend fun download(
        manifest: UpdateManifest,
        os: DesktopOs,
        workDir: File,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val extension = when (os) {
            DesktopOs.MAC -> "dmg"
            DesktopOs.WINDOWS -> "exe"
        }
        // Named by manifest.version, so a repeat download of the same version overwrites the file.
        val target = File(workDir, "ShareX-${manifest.version}.$extension")
        val digest = MessageDigest.getInstance("SHA-256")
        // The response body is read inside execute, where it is streamed rather than buffered
        // whole.
        client.prepareGet(manifest.url).execute { response ->
            if (!response.status.isSuccess()) error("Download failed: HTTP ${response.status}")
            // Content-Length takes priority over the manifest size. With neither, or with 0, no
            // progress is reported.
            val total = response.contentLength() ?: manifest.sizeBytes
            val channel = response.bodyAsChannel()
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var received = 0L
                while (true) {
                    // A negative count marks end of stream.
                    val read = channel.readAvailable(buffer, 0, buffer.size)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // The hash is built while writing, so the file is not read a second time.
                    digest.update(buffer, 0, read)
                    received += read
                    // Example: 32 MiB received of 64 MiB reports 0.5. Capped at 1 when more
                    // arrives than declared.
                    if (total != null && total > 0) onProgress((received.toFloat() / total).coerceAtMost(1f))
                }
            }
        }
        // Checks run after the stream is closed. On a mismatch the partial or wrong file stays in
        // workDir.
        manifest.sizeBytes?.let { expected ->
            if (target.length() != expected) error("Downloaded ${target.length()} bytes, expected $expected")
        }
        manifest.sha256?.let { expected ->
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected.trim(), ignoreCase = true)) error("SHA-256 mismatch: got $actual")
        }
        target
    }
}

package com.jalvetor.sharex.update

import com.jalvetor.sharex.share.shared.JalvetorEnvironment
import com.jalvetor.sharex.share.shared.shareXJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import io.ktor.serialization.kotlinx.json.json
import java.io.File
import java.security.MessageDigest
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class UpdateFlowTest {

    /**
     * An https package URL; the checker returns null for a plain http one.
     */
    private val packageUrl = "https://downloads.example/ShareX-9.0.0.dmg"

    /** Serves [manifest] at the manifest URL and [packageBytes] at [packageUrl]; counts requests. */
    private class Server(manifest: UpdateManifest, packageBytes: ByteArray = ByteArray(0)) {
        /**
         * Counted so a test can show no request was made.
         */
        var requests = 0
        val client = HttpClient(MockEngine { request ->
            requests++
            when (request.url.toString()) {
                // Both manifest URLs serve the same manifest, and any other URL gets the package
                // bytes.
                manifestUrl(DesktopOs.MAC), manifestUrl(DesktopOs.WINDOWS) -> respond(
                    shareXJson.encodeToString(UpdateManifest.serializer(), manifest),
                    headers = headersOf(HttpHeaders.ContentType, "application/json"),
                )
                else -> respond(packageBytes, HttpStatusCode.OK)
            }
        }) { install(ContentNegotiation) { json(shareXJson) } }
    }

    private fun check(manifest: UpdateManifest, os: DesktopOs?): UpdateDecision? = runBlocking {
        val server = Server(manifest)
        // The running version is 3.1.5 in every check.
        UpdateChecker(server.client, "3.1.5", JalvetorEnvironment.PROD, os).check()
    }

    @Test
    fun checkerDecisions() {
        val base = UpdateManifest(version = "3.2.0", url = packageUrl)
        // 3.1.5 against 3.1.5 is UpToDate. 3.2.0 is Available and not forced. A
        // minSupportedVersion of 3.1.6, above 3.1.5, forces it. An http package URL gives null.
        assertEquals(UpdateDecision.UpToDate, check(base.copy(version = "3.1.5"), DesktopOs.MAC))
        assertEquals(UpdateDecision.Available(base, forced = false), check(base, DesktopOs.WINDOWS))
        assertEquals(
            UpdateDecision.Available(base.copy(minSupportedVersion = "3.1.6"), forced = true),
            check(base.copy(minSupportedVersion = "3.1.6"), DesktopOs.MAC),
        )
        assertNull(check(base.copy(url = "http://downloads.example/ShareX.dmg"), DesktopOs.MAC))
        // Off macOS/Windows (e.g. Linux) nothing is fetched at all.
        val server = Server(base)
        assertNull(runBlocking { UpdateChecker(server.client, "3.1.5", JalvetorEnvironment.PROD, null).check() })
        // With no OS the checker returns before any request.
        assertEquals(0, server.requests)
    }

    private class RecordingInstaller : UpdateInstaller {
        var staged: ByteArray? = null
        var launched = false
        override suspend fun stage(downloaded: File, workDir: File): StagedUpdate {
            staged = downloaded.readBytes()
            // The launch is recorded, not run.
            return StagedUpdate { launched = true }
        }
    }

    /** Runs launch check → Update now on a forced update until the controller settles. */
    private fun runUpdate(sha256: String?, bytes: ByteArray): Triple<UpdateUiState, RecordingInstaller, Boolean> {
        // mandatory makes the update forced, and sizeBytes matches the bytes served.
        val manifest = UpdateManifest("9.0.0", packageUrl, mandatory = true, sha256 = sha256, sizeBytes = bytes.size.toLong())
        val server = Server(manifest, bytes)
        val installer = RecordingInstaller()
        var quit = false
        // A separate scope on Dispatchers.Default, so the controller's work runs while runBlocking
        // polls. scope.cancel() stops whatever is left.
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val controller = UpdateController(
                scope = scope,
                onQuitForInstall = { quit = true },
                os = DesktopOs.MAC,
                checker = UpdateChecker(server.client, "3.1.5", JalvetorEnvironment.PROD, DesktopOs.MAC),
                downloader = UpdateDownloader(server.client),
                installers = { installer },
            )
            return runBlocking {
                withTimeout(10_000) {
                    controller.checkOnLaunch()
                    // The check runs in scope, so its result is polled.
                    while (controller.state !is UpdateUiState.Available) delay(10)
                    controller.onUpdateNow()
                    // Settles on either quit, after install and launch, or Failed. The 10 s
                    // timeout bounds both loops.
                    while (!quit && controller.state !is UpdateUiState.Failed) delay(10)
                }
                Triple(controller.state, installer, quit)
            }
        } finally {
            scope.cancel()
            // Removes the downloaded package, so the next run starts with an empty work dir.
            updateWorkDir(DesktopOs.MAC).deleteRecursively()
        }
    }

    @Test
    fun controllerDownloadsChecksAndStages() {
        val bytes = createTempFile("sharex-update", ".dmg").toFile().apply {
            // 200,000 bytes cycling through 0..250 (251 values).
            writeBytes(ByteArray(200_000) { (it % 251).toByte() })
            deleteOnExit()
        }.readBytes()
        // Lower-case hex SHA-256, 64 characters, the form the manifest's sha256 is given in.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        val (state, installer, quit) = runUpdate(sha, bytes)
        assertEquals(UpdateUiState.Installing(forced = true), state)
        assertContentEquals(bytes, installer.staged)
        assertTrue(installer.launched && quit)

        // A digest that does not match the bytes, so the download fails before staging and nothing
        // is staged or launched.
        val (failedState, failedInstaller, failedQuit) = runUpdate("00".repeat(32), bytes)
        assertTrue(failedState is UpdateUiState.Failed)
        assertNull(failedInstaller.staged)
        assertFalse(failedQuit)
    }
}

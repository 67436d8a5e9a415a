package com.jalvetor.sharex.filetransfer

import java.io.File
import java.net.ServerSocket
import kotlin.random.Random
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.StandInHost

/** Direct uploads to the stand-in host on a free loopback port. */
class FileTransferClientTest {
    /**
     * Port 0 lets the OS pick a free port; boundPort reads it back for the client.
     */
    private val host = StandInHost(port = 0).start()
    /**
     * The fixed seed gives the same 300,000 bytes on every run, so a content mismatch repeats
     * exactly.
     */
    private val bytes = Random(7).nextBytes(300_000)
    /**
     * The space in the name checks that the host stores the file under the name unchanged.
     */
    private val pickedFile = PickedFileInfo("holiday photo.jpg", bytes.size.toLong(), bytes)

    @AfterTest
    fun stopHost() = host.stop()

    @Test
    fun uploadsTheWholeFileUnderItsName() = runBlocking<Unit> {
        withTimeout(15_000) {
            val progress = mutableListOf<Float>()
            val result = FileTransferClient().uploadFile("127.0.0.1", host.boundPort, pickedFile) { progress += it }
            assertTrue(result.isSuccess, result.exceptionOrNull()?.message)
            assertContentEquals(bytes, File(host.uploadDir, "holiday photo.jpg").readBytes())
            // Progress must end at exactly 1f, not merely close to it.
            assertEquals(1f, progress.last())
        }
    }

    @Test
    fun anUnreachableHostGivesAFailedResult() = runBlocking<Unit> {
        withTimeout(15_000) {
            // The port is bound and released at once, so nothing listens on it and the connection
            // is refused.
            val closedPort = ServerSocket(0).use { it.localPort }
            assertTrue(FileTransferClient().uploadFile("127.0.0.1", closedPort, pickedFile) {}.isFailure)
        }
    }
}

package com.jalvetor.sharex.share.client

import com.jalvetor.sharex.share.shared.ClientController
import com.jalvetor.sharex.share.shared.ClientUiState
import com.jalvetor.sharex.share.shared.ScreenCapturePermissionData
import com.jalvetor.sharex.share.shared.ScreenCaptureState
import com.jalvetor.sharex.share.shared.SignalingMessage
import com.jalvetor.sharex.share.shared.WebRtcEngine
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DefaultClientController(
    private val webRtcEngine: WebRtcEngine
) : ClientController {

    companion object {
        /** Chunk size for file relay transport: 256 KB. */
        private const val FILE_RELAY_CHUNK_SIZE = 256 * 1024
    }

    private val _state = MutableStateFlow(ClientUiState())
    private var remoteSignalingClient: RemoteSignalingClient? = null

    /**
     * Screen capture permission cached once the user confirms a broadcast,
     * to avoid repeated consent dialogs. Cleared when the broadcast is cancelled.
     */
    private var grantedPermission: ScreenCapturePermissionData? = null

    override fun confirmBroadcast() {
        println("CLIENT_CONTROLLER: User confirmed broadcast, starting share")

        // Get the permission data from current state
        val currentCaptureState = _state.value.screenCaptureState
        if (currentCaptureState is ScreenCaptureState.AwaitingConfirmation) {
            println("CLIENT_CONTROLLER: Setting screen capture permission from awaiting confirmation")
            webRtcEngine.setScreenCapturePermission(currentCaptureState.permissionData)
            // Cache permission to avoid repeated consent dialogs
            grantedPermission = currentCaptureState.permissionData
        } else {
            // Permission already granted previously, reuse it
            val cachedPermission = grantedPermission
            // With neither a pending confirmation nor a cached permission, the share does not
            // start and the UI is asked to request permission.
            if (cachedPermission == null) {
                println("CLIENT_CONTROLLER: No permission available in confirmBroadcast, requesting permission")
                _state.update {
                    it.copy(
                        screenCaptureState = ScreenCaptureState.PermissionRequired
                    )
                }
                return
            }

            println("CLIENT_CONTROLLER: Using cached screen capture permission")
            webRtcEngine.setScreenCapturePermission(cachedPermission)
        }

        // Clear the confirmation dialog from UI state
        _state.update {
            it.copy(
                screenCaptureState = ScreenCaptureState.Idle
            )
        }

        // Start the actual share
        startShare()
    }

    /**
     * After this, the next confirmation without a pending permission request asks for permission
     * again.
     */
    override fun cancelBroadcast() {
        println("CLIENT_CONTROLLER: User cancelled broadcast")

        // Clear cached permission
        grantedPermission = null

        // Stop any screen capture that might be running
        webRtcEngine.stopScreenCapture()

        // Update UI to remove confirmation dialog
        _state.update {
            it.copy(
                screenCaptureState = ScreenCaptureState.Idle
            )
        }
    }

    @OptIn(ExperimentalEncodingApi::class)
    override suspend fun sendFileViaRelay(fileName: String, fileSize: Long, fileData: ByteArray, onProgress: (Float) -> Unit): Result<Unit> {
        // Any exception from sending is logged and returned as a failed Result instead of being
        // thrown.
        return try {
            // Fails before any message is sent when no relay connection exists.
            val remote = remoteSignalingClient
                ?: return Result.failure(Exception("Not connected via remote signaling"))

            // Ceiling division over fileData.size, not fileSize: 614400 bytes gives (614400 +
            // 262143) / 262144 = 3 chunks. An empty array still yields one empty chunk, so the
            // receiver always gets at least one chunk between start and end.
            val totalChunks = ((fileData.size + FILE_RELAY_CHUNK_SIZE - 1) / FILE_RELAY_CHUNK_SIZE).coerceAtLeast(1)
            // Twelve characters drawn from a 36-character alphabet; this same id ties the start,
            // chunk and end messages of one upload together.
            val uploadId = (1..12).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")

            // Send upload-start
            remote.send(
                SignalingMessage.FileUploadStart(
                    uploadId = uploadId,
                    fileName = fileName,
                    fileSize = fileSize,
                    totalChunks = totalChunks
                )
            )
            println("CLIENT_CONTROLLER: Chunked upload started: $fileName ($fileSize bytes, $totalChunks chunks)")
            onProgress(0.05f) // Upload-start message counts as 5%

            // 2. Send base64-encoded chunks (up to 95%)
            for (i in 0 until totalChunks) {
                val start = i * FILE_RELAY_CHUNK_SIZE
                // Only the last chunk can be shorter; with 614400 bytes it covers 524288 until
                // 614400, which is 90112 bytes.
                val end = minOf(start + FILE_RELAY_CHUNK_SIZE, fileData.size)
                val chunkBytes = fileData.copyOfRange(start, end)
                val base64Data = Base64.encode(chunkBytes)
                remote.send(
                    SignalingMessage.FileUploadChunk(
                        uploadId = uploadId,
                        index = i,
                        data = base64Data
                    )
                )
                // Progress: 5% (start) + up to 90% for chunks = up to 95%
                val progress = 0.05f + (0.9f * (i + 1) / totalChunks)
                // With 4 chunks the reported values are 0.275, 0.5, 0.725 and 0.95; 1.0 is only
                // reported after the end message is sent.
                onProgress(progress)
            }

            // 3. Tell receiver we're done uploading chunks
            remote.send(SignalingMessage.FileUploadEnd(uploadId = uploadId))

            // 4. Report completion
            onProgress(1.0f)
            println("CLIENT_CONTROLLER: Chunked upload completed: $fileName ($totalChunks chunks sent)")
            Result.success(Unit)
        } catch (e: Exception) {
            println("CLIENT_CONTROLLER: File relay failed: ${e.message}")
            Result.failure(e)
        }
    }
}

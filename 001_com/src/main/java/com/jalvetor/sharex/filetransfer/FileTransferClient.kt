package com.jalvetor.sharex.filetransfer

import com.jalvetor.sharex.share.shared.FILE_UPLOAD_ENDPOINT_PATH
import com.jalvetor.sharex.share.shared.createHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.escapeIfNeeded
import io.ktor.http.isSuccess
import java.io.IOException

/**
 * Sends a picked file straight to a host on the LAN: one multipart POST of the file, under its
 * name, to http://host:port[FILE_UPLOAD_ENDPOINT_PATH].
 */
class FileTransferClient {
    private val httpClient: HttpClient = createHttpClient()

    /**
     * Progress runs from 0 to 1 as the bytes go out. Any failure, including an error status from
     * the host, comes back as a failed Result instead of being thrown.
     */
    suspend fun uploadFile(
        host: String,
        port: Int,
        pickedFile: PickedFileInfo,
        onProgress: (Float) -> Unit,
    ): Result<Unit> {
        val url = "http://$host:$port$FILE_UPLOAD_ENDPOINT_PATH"
        return try {
            println("FILE_TRANSFER: Uploading ${pickedFile.name} (${pickedFile.size} bytes) to $url")
            val response = httpClient.submitFormWithBinaryData(
                url = url,
                formData = formData {
                    append("file", pickedFile.bytes, Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=${pickedFile.name.escapeIfNeeded()}")
                    })
                },
            ) {
                onUpload { bytesSent, contentLength ->
                    if (contentLength != null && contentLength > 0) {
                        onProgress(bytesSent.toFloat() / contentLength)
                    }
                }
            }
            if (!response.status.isSuccess()) {
                throw IOException("Upload rejected by host: HTTP ${response.status.value}")
            }
            onProgress(1f)
            println("FILE_TRANSFER: Upload completed: ${pickedFile.name}")
            Result.success(Unit)
        } catch (e: Exception) {
            println("FILE_TRANSFER: Upload failed: ${e.message}")
            Result.failure(e)
        }
    }
}

/*
 * Renders a string as a QR code in a Compose ImageBitmap: ZXing encodes it to a bit matrix, each
 * cell becomes an ARGB pixel in theme colors, and the pixels are packed as bytes into a Skia
 * raster image.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.graphics.toArgb
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvetor.sharex.ui.theme.appBackground
import com.jalvetor.sharex.ui.theme.textPrimary
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

class QRCodeGenerator {
    fun generateQRCode(data: String, size: Int = 512): ImageBitmap? = try {
        val writer = QRCodeWriter()
        // The matrix has at least size by size cells, and each cell becomes one output pixel.
        val matrix = writer.encode(data, BarcodeFormat.QR_CODE, size, size)
        // Pixels are in row-major order: idx maps to x = idx % width and y = idx / width, so with
        // width 512, idx 1030 gives x 6, y 2.
        val pixels = IntArray(matrix.width * matrix.height) { idx ->
            val x = idx % matrix.width
            val y = idx / matrix.width
            // Modules use the app background color, everything else the primary text color.
            if (matrix.get(x, y)) appBackground.toArgb() else textPrimary.toArgb()
        }
        val bitmap = Bitmap.makeFromImage(
            Image.makeRaster(
                imageInfo = ImageInfo.makeN32(matrix.width, matrix.height, ColorAlphaType.PREMUL),
                // N32 is blue-first on this platform: B, G, R, A.
                bytes = pixels.flatMap { pixel ->
                    listOf(
                        (pixel and 0xFF).toByte(),
                        ((pixel shr 8) and 0xFF).toByte(),
                        ((pixel shr 16) and 0xFF).toByte(),
                        ((pixel shr 24) and 0xFF).toByte()
                    )
                }.toByteArray(),
                rowBytes = matrix.width * 4
            )
        )
        bitmap.asComposeImageBitmap()
    } catch (e: Exception) {
        println("Failed to generate QR code: ${e.message}")
        null
    }
}

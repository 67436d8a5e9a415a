/*
 * Exception signalling that screen sharing stopped before the user picked any source.
 */
package com.jalvetor.sharex.share.shared

class ScreenCaptureCancelledByUser(
    message: String = "Screen sharing was cancelled before a source was chosen"
) : Exception(message)

/*
 * Exception raised when screen capture is unavailable, with a default message.
 */
package com.jalvetor.sharex.share.shared

class ScreenCaptureNotSupported(message: String = "Screen capture not supported") : Exception(message)

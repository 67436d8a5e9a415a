/*
 * Exception signalling that screen capture needs permission before it can proceed.
 */
package com.jalvetor.sharex.share.shared

class ScreenCapturePermissionRequired(message: String = "Screen capture permission required") : Exception(message)

/*
 * Possible steps of a screen capture flow: idle, permission, confirmation holding its permission
 * data, capturing, or error.
 */
package com.jalvetor.sharex.share.shared

sealed class ScreenCaptureState {
    data object Idle : ScreenCaptureState()
    data object PermissionRequired : ScreenCaptureState()
    data class AwaitingConfirmation(val permissionData: ScreenCapturePermissionData) : ScreenCaptureState()
    data object Capturing : ScreenCaptureState()
    data class Error(val message: String) : ScreenCaptureState()
}

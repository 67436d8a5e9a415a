/*
 * Composable that checks screen recording access through MacScreenRecordingPermission while
 * permission is required, then calls the granted or denied callback.
 */
package com.jalvetor.sharex.share.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

@Composable
fun ScreenCapturePermissionHandler(
    isPermissionRequired: Boolean,
    onPermissionGranted: (ScreenCapturePermissionData) -> Unit,
    onPermissionDenied: (String) -> Unit,
    onSingleAppPermissionGranted: ((ScreenCapturePermissionData) -> Unit)? = null,
) {
    // Keyed on the flag, so the check reruns only when it changes; false does nothing.
    LaunchedEffect(isPermissionRequired) {
        if (isPermissionRequired) {
            val isGranted = MacScreenRecordingPermission.ensurePermission()
            if (!isGranted) {
                println("SCREEN_PERMISSION: Screen Recording access not granted yet; waiting for user to retry.")
                // Denial is only reported; any retry must come from a later recomposition with the
                // flag set.
                onPermissionDenied("Screen recording access was not granted. Enable it in System Settings and try again.")
            } else {
                onPermissionGranted(ScreenCapturePermissionData())
            }
        }
    }
}

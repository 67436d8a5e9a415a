/*
 * Resumes a suspended caller once the remote description has been applied. It resumes with Unit on
 * success, or throws an IllegalStateException with the native error message on failure.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.SetSessionDescriptionObserver
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class DesktopPeerConnectionSetRemoteDescriptionObserver(private val cont: Continuation<Unit>) :
    SetSessionDescriptionObserver {

    override fun onSuccess() {
        cont.resume(Unit)
    }

    override fun onFailure(error: String) {
        cont.resumeWithException(IllegalStateException(error))
    }
}

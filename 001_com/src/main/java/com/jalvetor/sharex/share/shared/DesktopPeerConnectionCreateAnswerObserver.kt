/*
 * Bridges callback-based answer creation to a suspended coroutine. On success, the continuation
 * resumes with the description converted by toData. On failure, it resumes with an
 * IllegalStateException carrying the native error text.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DesktopPeerConnectionCreateAnswerObserver(private val cont: Continuation<SessionDescriptionData>) :
    CreateSessionDescriptionObserver {

    override fun onSuccess(description: RTCSessionDescription) {
        cont.resume(description.toData())
    }

    override fun onFailure(error: String) {
        cont.resumeWithException(IllegalStateException(error))
    }
}

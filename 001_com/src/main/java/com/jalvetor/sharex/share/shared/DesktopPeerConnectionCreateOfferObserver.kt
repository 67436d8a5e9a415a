/*
 * Bridges callback-based offer creation to a suspended coroutine and logs the outcome. Success
 * resumes the continuation with the converted description. Failure resumes it with an
 * IllegalStateException holding the native error.
 */
package com.jalvetor.sharex.share.shared

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.RTCSessionDescription
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class DesktopPeerConnectionCreateOfferObserver(private val cont: Continuation<SessionDescriptionData>) :
    CreateSessionDescriptionObserver {

    override fun onSuccess(description: RTCSessionDescription) {
        println("WEBRTC_ENGINE: ✅ Offer created successfully")
        // Only the SDP type and length are logged, never the SDP text.
        println("WEBRTC_ENGINE: SDP type: ${description.sdpType}, SDP length: ${description.sdp.length}")
        cont.resume(description.toData())
    }

    override fun onFailure(error: String) {
        println("WEBRTC_ENGINE: ❌ Failed to create offer: $error")
        cont.resumeWithException(IllegalStateException(error))
    }
}

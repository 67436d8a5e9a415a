package com.jalvetor.sharex.share.shared

/** Clears the idle framerate on the capture track. */
suspend fun buildDesktopCaptureTrackFramerate(pc: DesktopPeerConnection) = pc.setIdleFramerate(null)

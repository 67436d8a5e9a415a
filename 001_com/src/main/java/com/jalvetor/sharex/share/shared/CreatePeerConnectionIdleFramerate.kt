package com.jalvetor.sharex.share.shared

/** Applies a 5 fps idle framerate on the new peer connection. */
suspend fun createPeerConnectionIdleFramerate(desktopPc: DesktopPeerConnection) = desktopPc.setIdleFramerate(5)

package com.jalvetor.sharex.share.shared

/** Applies an 8 fps reduced host framerate on the new peer connection. */
suspend fun createPeerConnectionHostReducedFramerate(desktopPc: DesktopPeerConnection) = desktopPc.setHostReducedFramerate(8)

package com.jalvetor.sharex.share.shared

/** Sets the interactive capture scale floor. */
suspend fun setInteractiveCapture(pc: DesktopPeerConnection, floor: Double) = pc.setInteractiveScaleFloor(floor)

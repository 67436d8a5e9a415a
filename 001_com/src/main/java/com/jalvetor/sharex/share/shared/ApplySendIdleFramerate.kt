package com.jalvetor.sharex.share.shared

/** Applies a 5 fps idle framerate while idle and clears it otherwise; [contentWake] is passed through. */
suspend fun applySendIdleFramerate(pc: DesktopPeerConnection, idle: Boolean, contentWake: Boolean) = pc.setIdleFramerate(if (idle) 5 else null, contentWake)

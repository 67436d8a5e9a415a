package com.jalvetor.sharex.update

/** The desktop systems that self-update; see [currentDesktopOs]. */
enum class DesktopOs { MAC, WINDOWS }

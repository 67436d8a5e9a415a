package com.jalvetor.sharex.share.shared

/**
 * These getters call through on every read; nothing is cached here.
 */
val platformName: String
    get() = getPlatformName()

val appRole: AppRole
    get() = getAppRole()

val clientPlatformId: String?
    get() = getClientPlatformId()

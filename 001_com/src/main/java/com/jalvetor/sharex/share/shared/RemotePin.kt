package com.jalvetor.sharex.share.shared

/** Length of the code that names a host on the relay. */
const val REMOTE_PIN_LENGTH = 6

/** True for exactly six digits. */
fun isValidRemotePin(value: String): Boolean =
    value.length == REMOTE_PIN_LENGTH && value.all { it in '0'..'9' }

/**
 * JvmName stops this from clashing on the JVM with the top-level isValidRemotePin(String).
 */
@JvmName("isValidRemotePinReceiver")
fun String.isValidRemotePin(): Boolean = isValidRemotePin(this)

/** Keeps the digits of the input, at most six. */
fun String.sanitizeRemotePin(): String = filter { it in '0'..'9' }.take(REMOTE_PIN_LENGTH)

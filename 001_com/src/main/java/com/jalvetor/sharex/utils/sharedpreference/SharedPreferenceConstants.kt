/*
 * Defines the string key constants for a client id, the host and client device names, and two host
 * enabled flags.
 */
package com.jalvetor.sharex.utils.sharedpreference

object SharedPreferenceConstants {
    const val CLIENT_ID = "client_id"
    const val HOST_DEVICE_NAME = "host_device_name"
    const val CLIENT_DEVICE_NAME = "client_device_name"
    const val HOST_MULTIPLE_DEVICE_CAST_ENABLED = "host_multiple_device_cast_enabled"
    const val HOST_DIRECT_CONNECTION_ENABLED = "host_direct_connection_enabled"
}

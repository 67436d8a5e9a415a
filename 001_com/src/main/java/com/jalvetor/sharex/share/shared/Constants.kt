/*
 * App version values, plus fixed port numbers and endpoint paths for signaling, discovery, host
 * name and file upload.
 */
package com.jalvetor.sharex.share.shared

val APP_VERSION: String
    get() = "3.1.5"
val APP_VERSION_CODE: Int
    get() = 1048
const val SIGNALING_PORT = 9090
const val DISCOVERY_PORT = 37020
const val HOST_NAME_ENDPOINT_PATH = "/host-name"
const val FILE_UPLOAD_ENDPOINT_PATH = "/upload"

package com.jalvetor.sharex.filetransfer

/** A file the user picked, read whole: its name, its size in bytes and its content. */
class PickedFileInfo(
    val name: String,
    val size: Long,
    val bytes: ByteArray,
)

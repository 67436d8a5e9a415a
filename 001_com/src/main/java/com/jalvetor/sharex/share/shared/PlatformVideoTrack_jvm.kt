/*
 * Video track type that carries only an enabled flag and has no behavior.
 */
package com.jalvetor.sharex.share.shared

class PlatformVideoTrack(val enabled: Boolean)

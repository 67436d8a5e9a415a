/*
 * Enumerates app roles; Client is its only value.
 */
package com.jalvetor.sharex.share.shared

enum class AppRole { Client }

/*
 * Serializable singleton destination that carries no arguments or state.
 */
package com.jalvetor.sharex.share.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DesktopDiscoveryRoute

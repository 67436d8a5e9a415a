/*
 * Argument-free serializable singleton; each instance carries no route data.
 */
package com.jalvetor.sharex.share.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DesktopConnectedRoute

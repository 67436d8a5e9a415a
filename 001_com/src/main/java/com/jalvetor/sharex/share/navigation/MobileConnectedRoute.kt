/*
 * Argument-free serializable singleton; every reference is the same object.
 */
package com.jalvetor.sharex.share.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MobileConnectedRoute

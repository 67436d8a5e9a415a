/*
 * Serializable singleton route value with no fields to pass along.
 */
package com.jalvetor.sharex.share.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MobileDiscoveryRoute

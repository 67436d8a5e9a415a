/*
 * Defines three fixed share modes as enum constants, each holding references into the generated
 * resources rather than loaded text or images, which callers must resolve themselves.
 */
package com.jalvetor.sharex.share.client.desktop

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

import galvofen.composeapp.generated.resources.Res
import galvofen.composeapp.generated.resources.entire_screen
import galvofen.composeapp.generated.resources.entire_screen_desc
import galvofen.composeapp.generated.resources.entire_screen_icon
import galvofen.composeapp.generated.resources.extend_screen
import galvofen.composeapp.generated.resources.extend_screen_desc
import galvofen.composeapp.generated.resources.extend_screen_icon
import galvofen.composeapp.generated.resources.reverse_screen
import galvofen.composeapp.generated.resources.reverse_screen_desc
import galvofen.composeapp.generated.resources.reverse_screen_icon

/**
 * The share-mode cards of the connected screen. Each entry ties a title, a description and an icon
 * from the generated resources.
 */
internal enum class DesktopShareMode(
    val title: StringResource,
    val subtitle: StringResource,
    val icon: DrawableResource
) {
    /**
     * Declaration order fixes each constant's ordinal and its place in entries and values(), so
     * reordering these lines reorders anything iterated from them.
     */
    ExtendScreen(Res.string.extend_screen, Res.string.extend_screen_desc, Res.drawable.extend_screen_icon),
    /**
     * Each constant takes its three keys from one stem, as in entire_screen, entire_screen_desc
     * and entire_screen_icon.
     */
    EntireScreen(Res.string.entire_screen, Res.string.entire_screen_desc, Res.drawable.entire_screen_icon),
    /**
     * Renaming or dropping a resource breaks its generated Res accessor, so the mismatch surfaces
     * as a compile error here.
     */
    ReverseScreen(Res.string.reverse_screen, Res.string.reverse_screen_desc, Res.drawable.reverse_screen_icon)
}

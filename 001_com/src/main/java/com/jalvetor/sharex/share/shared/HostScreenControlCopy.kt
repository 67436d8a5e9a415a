/*
 * Holds the fixed button labels and builds the prompt text for each step of a control request: the
 * ask title and intro, the allowed and not-allowed lists, the permission step and the active
 * banner. The functions keep no state; each takes the panel name or isPhone and returns new text,
 * with device supplying the shared noun.
 */
package com.jalvetor.sharex.share.shared

/**
 * The words Share X shows when the panel asks this device to let it be
 * driven, with phone-versus-computer wording chosen by `isPhone`.
 */
object HostScreenControlCopy {
    const val ALLOW = "Allow control"
    const val DENY = "Don't allow"
    const val STOP = "Stop"
    const val CANCEL = "Cancel"

    const val STOP_HINT = "You can take control back at any time with Stop."

    fun askTitle(panelName: String): String =
        "Let $panelName control your screen?"

    fun askIntro(isPhone: Boolean): String =
        "The teacher will be able to use this ${device(isPhone)} from the " +
            "classroom panel while you share it."

    /**
     * Always two entries: the first switches between touch and pointer wording, and the second
     * reads the same on both.
     */
    fun canDo(isPhone: Boolean): List<String> = listOf(
        if (isPhone) {
            "Tap, swipe and scroll in any app on your phone"
        } else {
            "Move your pointer, click and scroll in any app"
        },
        "Only while you are sharing your screen",
    )

    /**
     * With isPhone false this yields two lines, the keyboard line then "Control your computer…";
     * with true it yields only the phone line.
     */
    fun cannotDo(isPhone: Boolean): List<String> = buildList {
        // Keyboard typing is only listed for computers.
        if (!isPhone) add("Type with your keyboard")
        add("Control your ${device(isPhone)} once you stop sharing or press Stop")
    }

    // -- Permission ------------------------------------------------------

    fun permissionTitle(isPhone: Boolean): String =
        if (isPhone) "One more step: turn on panel control" else "One more step: allow Accessibility"

    /**
     * Any non-phone device gets the macOS wording, because the else branch names no other system.
     */
    fun permissionBody(isPhone: Boolean): String = if (isPhone) {
        "Android needs your permission before Share X can tap for the panel. " +
            "In the Accessibility settings that just opened, tap " +
            "\"Share X panel control\" and turn it on. Control starts as soon " +
            "as it is on."
    } else {
        "macOS needs your permission before Share X can move the pointer and " +
            "click for the panel. In System Settings > Privacy & Security > " +
            "Accessibility, turn on Share X. Control starts as soon as it is on."
    }

    fun activeTitle(panelName: String): String = "$panelName is controlling your screen"

    private fun device(isPhone: Boolean): String = if (isPhone) "phone" else "computer"
}

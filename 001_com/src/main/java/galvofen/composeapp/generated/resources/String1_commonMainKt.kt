package galvofen.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.LanguageQualifier
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.StringResource

/**
 * Same prefix as the drawable file. Each string is one line of values[-<lang>]/strings.commonMain.cvr,
 * read by byte offset and size; the Hindi line is picked when the default locale is Hindi.
 */
private const val MD: String = "composeResources/galvofen.composeapp.generated.resources/"

/**
 * Offsets are byte positions in each .cvr file. The default line for this string covers bytes 1871
 * to 1976 (1871 + 106 - 1), and save starts at 1978, one byte past its end, where the line
 * separator sits.
 */
internal val Res.string.same_wifi_required_message: StringResource by lazy {
      // The first argument is the id with the "string:" type prefix. The second is the bare key
      // that the collect function below registers it under, so the two must stay in step.
      StringResource("string:same_wifi_required_message", "same_wifi_required_message",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3639, 230),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1871, 106),
    )
  )
}

/**
 * Each property is built once, on first read, through lazy's default synchronized mode; later
 * reads get the same instance.
 */
internal val Res.string.save: StringResource by lazy {
      // The Hindi and default files are laid out independently. save sits at 3870 in values-hi but
      // at 1978 in values, because the Hindi lines here are longer (36 bytes against 20).
      StringResource("string:save", "save",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3870, 36),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1978, 20),
    )
  )
}

/**
 * These numbers hold only for the files they were generated with. If a line before scan_qr grew by
 * one byte, scan_qr and every entry after it would read one byte off.
 */
internal val Res.string.scan_qr: StringResource by lazy {
      StringResource("string:scan_qr", "scan_qr",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3907, 59),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1999, 27),
    )
  )
}

internal val Res.string.screen_broadcasting: StringResource by lazy {
      StringResource("string:screen_broadcasting", "screen_broadcasting",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3967, 87),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2027, 55),
    )
  )
}

internal val Res.string.search_devices: StringResource by lazy {
      StringResource("string:search_devices", "search_devices",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4055, 70),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2083, 42),
    )
  )
}

/**
 * Hindi: 4126 + 169 = 4295, and send_file follows at 4296. Default: 2126 + 85 = 2211, and
 * send_file follows at 2212.
 */
internal val Res.string.searching_for_devices: StringResource by lazy {
      StringResource("string:searching_for_devices", "searching_for_devices",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4126, 169),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2126, 85),
    )
  )
}

internal val Res.string.send_file: StringResource by lazy {
      // Every pair here obeys the same rule: the next offset equals this offset plus size plus
      // one.
      StringResource("string:send_file", "send_file",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4296, 61),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2212, 29),
    )
  )
}

internal val Res.string.send_file_desc: StringResource by lazy {
      StringResource("string:send_file_desc", "send_file_desc",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4358, 134),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2242, 70),
    )
  )
}

internal val Res.string.set_language: StringResource by lazy {
      StringResource("string:set_language", "set_language",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4493, 60),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2313, 36),
    )
  )
}

internal val Res.string.settings: StringResource by lazy {
      StringResource("string:settings", "settings",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4554, 48),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2350, 28),
    )
  )
}

internal val Res.string.start_broadcast: StringResource by lazy {
      StringResource("string:start_broadcast", "start_broadcast",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4603, 87),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2379, 43),
    )
  )
}

internal val Res.string.start_mirroring: StringResource by lazy {
      StringResource("string:start_mirroring", "start_mirroring",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4691, 87),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2423, 43),
    )
  )
}

internal val Res.string.start_screen_mirroring: StringResource by lazy {
      StringResource("string:start_screen_mirroring", "start_screen_mirroring",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4779, 122),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2467, 62),
    )
  )
}

internal val Res.string.stop: StringResource by lazy {
      StringResource("string:stop", "stop",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4902, 32),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2530, 20),
    )
  )
}

internal val Res.string.stop_broadcast: StringResource by lazy {
      StringResource("string:stop_broadcast", "stop_broadcast",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 4935, 74),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2551, 42),
    )
  )
}

internal val Res.string.stop_remote_control: StringResource by lazy {
      StringResource("string:stop_remote_control", "stop_remote_control",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5010, 99),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2594, 55),
    )
  )
}

internal val Res.string.stop_screen_mirroring: StringResource by lazy {
      StringResource("string:stop_screen_mirroring", "stop_screen_mirroring",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5110, 109),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2650, 57),
    )
  )
}

internal val Res.string.unknown_device: StringResource by lazy {
      StringResource("string:unknown_device", "unknown_device",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5220, 74),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2708, 42),
    )
  )
}

internal val Res.string.unknown_error: StringResource by lazy {
      StringResource("string:unknown_error", "unknown_error",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5295, 73),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2751, 41),
    )
  )
}

internal val Res.string.update_available: StringResource by lazy {
      StringResource("string:update_available", "update_available",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5369, 80),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2793, 48),
    )
  )
}

internal val Res.string.update_available_message: StringResource by lazy {
      StringResource("string:update_available_message", "update_available_message",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5450, 156),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2842, 88),
    )
  )
}

internal val Res.string.update_available_title: StringResource by lazy {
      StringResource("string:update_available_title", "update_available_title",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5607, 86),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2931, 54),
    )
  )
}

internal val Res.string.update_badge: StringResource by lazy {
      StringResource("string:update_badge", "update_badge",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5694, 32),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 2986, 24),
    )
  )
}

internal val Res.string.update_download_manually: StringResource by lazy {
      StringResource("string:update_download_manually", "update_download_manually",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5727, 100),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3011, 56),
    )
  )
}

internal val Res.string.update_downloading: StringResource by lazy {
      StringResource("string:update_downloading", "update_downloading",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5828, 122),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3068, 62),
    )
  )
}

/**
 * This is the longest entry in both files. Hindi 5951 + 281 = 6232, next at 6233; default 3131 +
 * 121 = 3252, next at 3253.
 */
internal val Res.string.update_failed_message: StringResource by lazy {
      StringResource("string:update_failed_message", "update_failed_message",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 5951, 281),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3131, 121),
    )
  )
}

internal val Res.string.update_failed_title: StringResource by lazy {
      StringResource("string:update_failed_title", "update_failed_title",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6233, 79),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3253, 47),
    )
  )
}

internal val Res.string.update_in_progress: StringResource by lazy {
      StringResource("string:update_in_progress", "update_in_progress",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6313, 78),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3301, 38),
    )
  )
}

internal val Res.string.update_installing: StringResource by lazy {
      StringResource("string:update_installing", "update_installing",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6392, 113),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3340, 57),
    )
  )
}

internal val Res.string.update_later: StringResource by lazy {
      StringResource("string:update_later", "update_later",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6506, 48),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3398, 28),
    )
  )
}

internal val Res.string.update_now: StringResource by lazy {
      StringResource("string:update_now", "update_now",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6555, 70),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3427, 34),
    )
  )
}

internal val Res.string.update_required_message: StringResource by lazy {
      StringResource("string:update_required_message", "update_required_message",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6626, 215),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3462, 103),
    )
  )
}

internal val Res.string.update_required_title: StringResource by lazy {
      StringResource("string:update_required_title", "update_required_title",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6842, 85),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3566, 49),
    )
  )
}

/**
 * The size ratio between files is not fixed: 80 Hindi bytes against 28 here, while save is 36
 * against 20. Each size has to come from its own file.
 */
internal val Res.string.update_retry: StringResource by lazy {
      StringResource("string:update_retry", "update_retry",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 6928, 80),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3616, 28),
    )
  )
}

internal val Res.string.waiting_for_host_screen: StringResource by lazy {
      StringResource("string:waiting_for_host_screen", "waiting_for_host_screen",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 7009, 143),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3645, 75),
    )
  )
}

internal val Res.string.want_to_broadcast_desc: StringResource by lazy {
      StringResource("string:want_to_broadcast_desc", "want_to_broadcast_desc",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 7153, 178),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3721, 98),
    )
  )
}

internal val Res.string.want_to_start_broadcast: StringResource by lazy {
      StringResource("string:want_to_start_broadcast", "want_to_start_broadcast",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 7332, 159),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3820, 79),
    )
  )
}

internal val Res.string.want_to_stop_broadcast: StringResource by lazy {
      StringResource("string:want_to_stop_broadcast", "want_to_stop_broadcast",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 7492, 142),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3900, 74),
    )
  )
}

/**
 * This is the last entry in both listings. The default line ends at byte 4008 (3975 + 34 - 1) and
 * the Hindi line ends at byte 7692 (7635 + 58 - 1).
 */
internal val Res.string.wifi_fallback_name: StringResource by lazy {
      StringResource("string:wifi_fallback_name", "wifi_fallback_name",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 7635, 58),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 3975, 34),
    )
  )
}

/**
 * Callers must opt in to InternalResourceApi to call this.
 */
@InternalResourceApi
internal fun _collectCommonMainString1Resources(map: MutableMap<String, StringResource>) {
  // MutableMap.put replaces any earlier value for the same key, so a key registered again by a
  // later call wins. Keys are in alphabetical order, matching the property order and the rising
  // byte offsets in both files.
  map.put("same_wifi_required_message", Res.string.same_wifi_required_message)
  map.put("save", Res.string.save)
  map.put("scan_qr", Res.string.scan_qr)
  map.put("screen_broadcasting", Res.string.screen_broadcasting)
  map.put("search_devices", Res.string.search_devices)
  map.put("searching_for_devices", Res.string.searching_for_devices)
  map.put("send_file", Res.string.send_file)
  map.put("send_file_desc", Res.string.send_file_desc)
  map.put("set_language", Res.string.set_language)
  map.put("settings", Res.string.settings)
  map.put("start_broadcast", Res.string.start_broadcast)
  map.put("start_mirroring", Res.string.start_mirroring)
  map.put("start_screen_mirroring", Res.string.start_screen_mirroring)
  map.put("stop", Res.string.stop)
  map.put("stop_broadcast", Res.string.stop_broadcast)
  map.put("stop_remote_control", Res.string.stop_remote_control)
  map.put("stop_screen_mirroring", Res.string.stop_screen_mirroring)
  map.put("unknown_device", Res.string.unknown_device)
  map.put("unknown_error", Res.string.unknown_error)
  map.put("update_available", Res.string.update_available)
  map.put("update_available_message", Res.string.update_available_message)
  map.put("update_available_title", Res.string.update_available_title)
  map.put("update_badge", Res.string.update_badge)
  map.put("update_download_manually", Res.string.update_download_manually)
  map.put("update_downloading", Res.string.update_downloading)
  map.put("update_failed_message", Res.string.update_failed_message)
  map.put("update_failed_title", Res.string.update_failed_title)
  map.put("update_in_progress", Res.string.update_in_progress)
  map.put("update_installing", Res.string.update_installing)
  map.put("update_later", Res.string.update_later)
  map.put("update_now", Res.string.update_now)
  map.put("update_required_message", Res.string.update_required_message)
  map.put("update_required_title", Res.string.update_required_title)
  map.put("update_retry", Res.string.update_retry)
  map.put("waiting_for_host_screen", Res.string.waiting_for_host_screen)
  map.put("want_to_broadcast_desc", Res.string.want_to_broadcast_desc)
  map.put("want_to_start_broadcast", Res.string.want_to_start_broadcast)
  map.put("want_to_stop_broadcast", Res.string.want_to_stop_broadcast)
  map.put("wifi_fallback_name", Res.string.wifi_fallback_name)
}

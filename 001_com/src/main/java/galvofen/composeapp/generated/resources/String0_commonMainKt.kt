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
 * by lazy builds each StringResource on first use and reuses it afterwards. The id, the name and
 * the map key further down all have to stay in step.
 */
internal val Res.string.app_version_label: StringResource by lazy {
      // Default string: bytes 10 to 50, since 10 + 41 = 51. The next entry starts at 52, so one
      // byte separates lines. The Hindi file follows the same rule: 10 + 61 = 71, with the next
      // entry at 72.
      StringResource("string:app_version_label", "app_version_label",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 10, 61),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 10, 41),
    )
  )
}

/**
 * Check of the chain: 52 + 29 = 81, then one byte, and available_devices starts at 82. Hindi: 72 +
 * 61 = 133, next at 134.
 */
internal val Res.string.auto_find: StringResource by lazy {
      StringResource("string:auto_find", "auto_find",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 72, 61),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 52, 29),
    )
  )
}

/**
 * Each entry's offset depends on the sizes of every entry before it in the same file. Lengthening
 * one string moves all later offsets, so the table and both files must change together.
 */
internal val Res.string.available_devices: StringResource by lazy {
      StringResource("string:available_devices", "available_devices",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 134, 77),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 82, 49),
    )
  )
}

internal val Res.string.broadcast_warning: StringResource by lazy {
      StringResource("string:broadcast_warning", "broadcast_warning",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 212, 149),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 132, 81),
    )
  )
}

/**
 * Default 214 + 22 = 236 and Hindi 362 + 50 = 412 lead straight to change_device_name at 237 and
 * 413.
 */
internal val Res.string.cancel: StringResource by lazy {
      StringResource("string:cancel", "cancel",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 362, 50),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 214, 22),
    )
  )
}

internal val Res.string.change_device_name: StringResource by lazy {
      StringResource("string:change_device_name", "change_device_name",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 413, 94),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 237, 50),
    )
  )
}

internal val Res.string.change_language: StringResource by lazy {
      StringResource("string:change_language", "change_language",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 508, 63),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 288, 43),
    )
  )
}

/**
 * Sizes in the two files differ per string; each item carries its own size and no shared length is
 * assumed.
 */
internal val Res.string.close: StringResource by lazy {
      StringResource("string:close", "close",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 572, 45),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 332, 21),
    )
  )
}

internal val Res.string.connect: StringResource by lazy {
      StringResource("string:connect", "connect",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 618, 59),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 354, 27),
    )
  )
}

internal val Res.string.connected_to: StringResource by lazy {
      StringResource("string:connected_to", "connected_to",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 678, 68),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 382, 36),
    )
  )
}

internal val Res.string.connecting: StringResource by lazy {
      StringResource("string:connecting", "connecting",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 747, 78),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 419, 38),
    )
  )
}

internal val Res.string.control: StringResource by lazy {
      StringResource("string:control", "control",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 826, 47),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 458, 27),
    )
  )
}

internal val Res.string.control_on: StringResource by lazy {
      StringResource("string:control_on", "control_on",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 874, 70),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 486, 34),
    )
  )
}

internal val Res.string.device_name: StringResource by lazy {
      StringResource("string:device_name", "device_name",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 945, 67),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 521, 35),
    )
  )
}

internal val Res.string.disconnect: StringResource by lazy {
      StringResource("string:disconnect", "disconnect",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1013, 78),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 557, 34),
    )
  )
}

internal val Res.string.end_screen_casting: StringResource by lazy {
      StringResource("string:end_screen_casting", "end_screen_casting",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1092, 130),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 592, 50),
    )
  )
}

internal val Res.string.enter_pin: StringResource by lazy {
      StringResource("string:enter_pin", "enter_pin",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1223, 53),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 643, 29),
    )
  )
}

internal val Res.string.enter_pin_shown_on_device: StringResource by lazy {
      StringResource("string:enter_pin_shown_on_device", "enter_pin_shown_on_device",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1277, 141),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 673, 77),
    )
  )
}

internal val Res.string.enter_valid_pin: StringResource by lazy {
      StringResource("string:enter_valid_pin", "enter_valid_pin",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1419, 115),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 751, 63),
    )
  )
}

internal val Res.string.entire_screen: StringResource by lazy {
      StringResource("string:entire_screen", "entire_screen",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1535, 69),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 815, 41),
    )
  )
}

internal val Res.string.entire_screen_desc: StringResource by lazy {
      StringResource("string:entire_screen_desc", "entire_screen_desc",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1605, 158),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 857, 78),
    )
  )
}

internal val Res.string.extend_screen: StringResource by lazy {
      StringResource("string:extend_screen", "extend_screen",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1764, 77),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 936, 41),
    )
  )
}

internal val Res.string.extend_screen_desc: StringResource by lazy {
      StringResource("string:extend_screen_desc", "extend_screen_desc",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 1842, 186),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 978, 70),
    )
  )
}

internal val Res.string.file_transfer_completed: StringResource by lazy {
      StringResource("string:file_transfer_completed", "file_transfer_completed",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2029, 83),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1049, 43),
    )
  )
}

internal val Res.string.file_transfer_failed: StringResource by lazy {
      StringResource("string:file_transfer_failed", "file_transfer_failed",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2113, 100),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1093, 56),
    )
  )
}

internal val Res.string.file_transfer_started: StringResource by lazy {
      StringResource("string:file_transfer_started", "file_transfer_started",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2214, 105),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1150, 49),
    )
  )
}

internal val Res.string.go_back_to_room: StringResource by lazy {
      StringResource("string:go_back_to_room", "go_back_to_room",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2320, 75),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1200, 43),
    )
  )
}

internal val Res.string.host_camera: StringResource by lazy {
      StringResource("string:host_camera", "host_camera",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2396, 63),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1244, 35),
    )
  )
}

internal val Res.string.invalid_qr_code: StringResource by lazy {
      StringResource("string:invalid_qr_code", "invalid_qr_code",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2460, 135),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1280, 75),
    )
  )
}

internal val Res.string.lan_network: StringResource by lazy {
      // Both files give 23 bytes here. Their offsets still differ, because the earlier strings
      // differ in size.
      StringResource("string:lan_network", "lan_network",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2596, 23),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1356, 23),
    )
  )
}

internal val Res.string.mobile_data_network: StringResource by lazy {
      StringResource("string:mobile_data_network", "mobile_data_network",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2620, 71),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1380, 43),
    )
  )
}

internal val Res.string.no_network_title: StringResource by lazy {
      StringResource("string:no_network_title", "no_network_title",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2692, 84),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1424, 40),
    )
  )
}

internal val Res.string.no_result_found: StringResource by lazy {
      StringResource("string:no_result_found", "no_result_found",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2777, 95),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1465, 43),
    )
  )
}

internal val Res.string.pin_placeholder: StringResource by lazy {
      StringResource("string:pin_placeholder", "pin_placeholder",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2873, 71),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1509, 39),
    )
  )
}

internal val Res.string.refresh: StringResource by lazy {
      StringResource("string:refresh", "refresh",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 2945, 67),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1549, 27),
    )
  )
}

internal val Res.string.remote_control_requested: StringResource by lazy {
      StringResource("string:remote_control_requested", "remote_control_requested",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3013, 148),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1577, 64),
    )
  )
}

internal val Res.string.request_remote_control: StringResource by lazy {
      StringResource("string:request_remote_control", "request_remote_control",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3162, 134),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1642, 62),
    )
  )
}

internal val Res.string.requesting: StringResource by lazy {
      StringResource("string:requesting", "requesting",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3297, 98),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1705, 38),
    )
  )
}

internal val Res.string.reverse_screen: StringResource by lazy {
      StringResource("string:reverse_screen", "reverse_screen",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3396, 78),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1744, 42),
    )
  )
}

/**
 * Last line of each file: default ends at 1787 + 83 = 1870 and Hindi at 3475 + 163 = 3638. These
 * are the highest offsets this table reads.
 */
internal val Res.string.reverse_screen_desc: StringResource by lazy {
      StringResource("string:reverse_screen_desc", "reverse_screen_desc",
    setOf(
      ResourceItem(setOf(LanguageQualifier("hi")), "${MD}values-hi/strings.commonMain.cvr", 3475, 163),
      ResourceItem(setOf(), "${MD}values/strings.commonMain.cvr", 1787, 83),
    )
  )
}

/**
 * Marked internal-API, so any caller outside the generated resources must opt in.
 */
@InternalResourceApi
internal fun _collectCommonMainString0Resources(map: MutableMap<String, StringResource>) {
  // Fills the lookup by resource name. A string left out here can still be reached through its
  // property but not by name. Keys equal the second StringResource argument and run
  // alphabetically, matching the property order above.
  map.put("app_version_label", Res.string.app_version_label)
  map.put("auto_find", Res.string.auto_find)
  map.put("available_devices", Res.string.available_devices)
  map.put("broadcast_warning", Res.string.broadcast_warning)
  map.put("cancel", Res.string.cancel)
  map.put("change_device_name", Res.string.change_device_name)
  map.put("change_language", Res.string.change_language)
  map.put("close", Res.string.close)
  map.put("connect", Res.string.connect)
  map.put("connected_to", Res.string.connected_to)
  map.put("connecting", Res.string.connecting)
  map.put("control", Res.string.control)
  map.put("control_on", Res.string.control_on)
  map.put("device_name", Res.string.device_name)
  map.put("disconnect", Res.string.disconnect)
  map.put("end_screen_casting", Res.string.end_screen_casting)
  map.put("enter_pin", Res.string.enter_pin)
  map.put("enter_pin_shown_on_device", Res.string.enter_pin_shown_on_device)
  map.put("enter_valid_pin", Res.string.enter_valid_pin)
  map.put("entire_screen", Res.string.entire_screen)
  map.put("entire_screen_desc", Res.string.entire_screen_desc)
  map.put("extend_screen", Res.string.extend_screen)
  map.put("extend_screen_desc", Res.string.extend_screen_desc)
  map.put("file_transfer_completed", Res.string.file_transfer_completed)
  map.put("file_transfer_failed", Res.string.file_transfer_failed)
  map.put("file_transfer_started", Res.string.file_transfer_started)
  map.put("go_back_to_room", Res.string.go_back_to_room)
  map.put("host_camera", Res.string.host_camera)
  map.put("invalid_qr_code", Res.string.invalid_qr_code)
  map.put("lan_network", Res.string.lan_network)
  map.put("mobile_data_network", Res.string.mobile_data_network)
  map.put("no_network_title", Res.string.no_network_title)
  map.put("no_result_found", Res.string.no_result_found)
  map.put("pin_placeholder", Res.string.pin_placeholder)
  map.put("refresh", Res.string.refresh)
  map.put("remote_control_requested", Res.string.remote_control_requested)
  map.put("request_remote_control", Res.string.request_remote_control)
  map.put("requesting", Res.string.requesting)
  map.put("reverse_screen", Res.string.reverse_screen)
  map.put("reverse_screen_desc", Res.string.reverse_screen_desc)
}

/*
 * Declares one lazily built DrawableResource per image file under a shared composeResources
 * directory, each exposed as a public extension property on Res.drawable, plus a function that
 * copies all of them into a caller-supplied map keyed by name. Each lazy block pairs an id of the
 * form "drawable:<name>" with a single ResourceItem whose path is the MD prefix, then "drawable/",
 * then the file name. Nothing is built until a property is first read or the collector runs, and
 * after that every read returns the same cached object. The collector reads all 58 properties in
 * alphabetical order, so calling it forces every lazy initializer and fills the map with those
 * cached instances.
 */
package galvofen.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Shared path prefix for every ResourceItem below, so changing it moves all 58 file lookups at
 * once. It must end with a slash because each path appends "drawable/" directly: cellular_icon
 * resolves to
 * "composeResources/galvofen.composeapp.generated.resources/drawable/cellular_icon.xml".
 */
private const val MD: String = "composeResources/galvofen.composeapp.generated.resources/"

@delegate:ResourceContentHash(-1343060876)
public val Res.drawable.cellular_icon: DrawableResource by lazy {
    // The id repeats the property name after "drawable:". The set holds exactly one ResourceItem,
    // so this resource has a single file and nothing to choose between.
    DrawableResource("drawable:cellular_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/cellular_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-861905924)
public val Res.drawable.check_icon: DrawableResource by lazy {
    DrawableResource("drawable:check_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/check_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(379089144)
public val Res.drawable.compose_multiplatform: DrawableResource by lazy {
    // Unlike the other entries, the property name and id use an underscore while the file on disk
    // is compose-multiplatform.xml. The path string, not the name, decides which file is read, so
    // renaming one does not rename the other.
    DrawableResource("drawable:compose_multiplatform", setOf(
      ResourceItem(setOf(), "${MD}drawable/compose-multiplatform.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(108908240)
public val Res.drawable.connected_device_icon: DrawableResource by lazy {
    DrawableResource("drawable:connected_device_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/connected_device_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-697206000)
public val Res.drawable.delete_icon: DrawableResource by lazy {
    DrawableResource("drawable:delete_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/delete_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-690893328)
public val Res.drawable.entire_screen_icon: DrawableResource by lazy {
    DrawableResource("drawable:entire_screen_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/entire_screen_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1386423712)
public val Res.drawable.extend_screen_icon: DrawableResource by lazy {
    DrawableResource("drawable:extend_screen_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/extend_screen_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(272683538)
public val Res.drawable.file_transfer_icon: DrawableResource by lazy {
    DrawableResource("drawable:file_transfer_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/file_transfer_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1826931356)
public val Res.drawable.full_screen_icon: DrawableResource by lazy {
    DrawableResource("drawable:full_screen_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/full_screen_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1706826335)
public val Res.drawable.host_enabled_icon: DrawableResource by lazy {
    DrawableResource("drawable:host_enabled_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/host_enabled_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-96329176)
public val Res.drawable.ic_cast: DrawableResource by lazy {
    DrawableResource("drawable:ic_cast", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_cast.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-558172548)
public val Res.drawable.ic_chevron_right: DrawableResource by lazy {
    DrawableResource("drawable:ic_chevron_right", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_chevron_right.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1594425673)
public val Res.drawable.ic_close: DrawableResource by lazy {
    DrawableResource("drawable:ic_close", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_close.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(636953486)
public val Res.drawable.ic_edit: DrawableResource by lazy {
    DrawableResource("drawable:ic_edit", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_edit.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1368553683)
public val Res.drawable.ic_folder: DrawableResource by lazy {
    DrawableResource("drawable:ic_folder", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_folder.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1835216623)
public val Res.drawable.ic_keyboard: DrawableResource by lazy {
    DrawableResource("drawable:ic_keyboard", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_keyboard.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-620810083)
public val Res.drawable.ic_language: DrawableResource by lazy {
    DrawableResource("drawable:ic_language", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_language.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(833220044)
public val Res.drawable.ic_lock: DrawableResource by lazy {
    DrawableResource("drawable:ic_lock", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_lock.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1709826251)
public val Res.drawable.ic_qr_code: DrawableResource by lazy {
    DrawableResource("drawable:ic_qr_code", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_qr_code.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(887283360)
public val Res.drawable.ic_remote: DrawableResource by lazy {
    DrawableResource("drawable:ic_remote", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_remote.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(332636250)
public val Res.drawable.ic_search_line: DrawableResource by lazy {
    DrawableResource("drawable:ic_search_line", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_search_line.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-906200677)
public val Res.drawable.ic_settings: DrawableResource by lazy {
    DrawableResource("drawable:ic_settings", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_settings.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1636886551)
public val Res.drawable.ic_upload: DrawableResource by lazy {
    DrawableResource("drawable:ic_upload", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_upload.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1593524127)
public val Res.drawable.ic_volume_on: DrawableResource by lazy {
    DrawableResource("drawable:ic_volume_on", setOf(
      ResourceItem(setOf(), "${MD}drawable/ic_volume_on.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-812333684)
public val Res.drawable.lan_icon: DrawableResource by lazy {
    DrawableResource("drawable:lan_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/lan_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(120706079)
public val Res.drawable.laptop_icon: DrawableResource by lazy {
    DrawableResource("drawable:laptop_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/laptop_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1489368736)
public val Res.drawable.left_arrow_icon: DrawableResource by lazy {
    DrawableResource("drawable:left_arrow_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/left_arrow_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1008087574)
public val Res.drawable.link_icon: DrawableResource by lazy {
    DrawableResource("drawable:link_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/link_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(908574022)
public val Res.drawable.mobile_icon: DrawableResource by lazy {
    DrawableResource("drawable:mobile_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/mobile_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-673831895)
public val Res.drawable.no_host_found_icon: DrawableResource by lazy {
    DrawableResource("drawable:no_host_found_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/no_host_found_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(931981177)
public val Res.drawable.no_network_icon: DrawableResource by lazy {
    DrawableResource("drawable:no_network_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/no_network_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(472908952)
public val Res.drawable.pin_icon: DrawableResource by lazy {
    DrawableResource("drawable:pin_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/pin_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-773281948)
public val Res.drawable.record_icon: DrawableResource by lazy {
    DrawableResource("drawable:record_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/record_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(741533567)
public val Res.drawable.refresh_icon: DrawableResource by lazy {
    DrawableResource("drawable:refresh_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/refresh_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(503823917)
public val Res.drawable.remote_control_icon: DrawableResource by lazy {
    DrawableResource("drawable:remote_control_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/remote_control_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1509286857)
public val Res.drawable.remove_icon: DrawableResource by lazy {
    DrawableResource("drawable:remove_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/remove_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-237083003)
public val Res.drawable.reverse_screen_icon: DrawableResource by lazy {
    DrawableResource("drawable:reverse_screen_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/reverse_screen_icon.xml", -1, -1),
    ))
  }

/**
 * The disabled and enable entries of this pair, like the screen_exclusive pair further down, are
 * separate resources with separate ids and files. Nothing here links them, so the caller chooses
 * which one to show.
 */
@delegate:ResourceContentHash(4959858)
public val Res.drawable.reverse_sharing_disabled_icon: DrawableResource by lazy {
    DrawableResource("drawable:reverse_sharing_disabled_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/reverse_sharing_disabled_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-2037892411)
public val Res.drawable.reverse_sharing_enable_icon: DrawableResource by lazy {
    DrawableResource("drawable:reverse_sharing_enable_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/reverse_sharing_enable_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(759836277)
public val Res.drawable.right_arrow_icon: DrawableResource by lazy {
    DrawableResource("drawable:right_arrow_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/right_arrow_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1360178999)
public val Res.drawable.satellite_icon: DrawableResource by lazy {
    // satellite_icon is one of four entries backed by a .png file instead of an .xml file. The
    // other three are satellite_icon_no_padding, share_x_app_download_qr_image and
    // sharex_web_browser_qr_image.
    DrawableResource("drawable:satellite_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/satellite_icon.png", -1, -1),
    ))
  }

/**
 * This is a resource independent of satellite_icon, with its own id, hash and file. The two are
 * not qualifier variants of one resource.
 */
@delegate:ResourceContentHash(-1895569381)
public val Res.drawable.satellite_icon_no_padding: DrawableResource by lazy {
    DrawableResource("drawable:satellite_icon_no_padding", setOf(
      ResourceItem(setOf(), "${MD}drawable/satellite_icon_no_padding.png", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1643712186)
public val Res.drawable.screen_cast_enabled_icon: DrawableResource by lazy {
    DrawableResource("drawable:screen_cast_enabled_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/screen_cast_enabled_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1718686195)
public val Res.drawable.screen_exclusive_disabled_icon: DrawableResource by lazy {
    DrawableResource("drawable:screen_exclusive_disabled_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/screen_exclusive_disabled_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1423200229)
public val Res.drawable.screen_exclusive_enable_icon: DrawableResource by lazy {
    DrawableResource("drawable:screen_exclusive_enable_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/screen_exclusive_enable_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(2040656803)
public val Res.drawable.search_icon: DrawableResource by lazy {
    DrawableResource("drawable:search_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/search_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1700895680)
public val Res.drawable.settings_icon: DrawableResource by lazy {
    DrawableResource("drawable:settings_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/settings_icon.xml", -1, -1),
    ))
  }

/**
 * This entry uses the share_x_ prefix, while its neighbours use sharex_. The property, id, file
 * path and map key all carry this exact spelling, so string lookups must match it character for
 * character.
 */
@delegate:ResourceContentHash(742091363)
public val Res.drawable.share_x_app_download_qr_image: DrawableResource by lazy {
    DrawableResource("drawable:share_x_app_download_qr_image", setOf(
      ResourceItem(setOf(), "${MD}drawable/share_x_app_download_qr_image.png", -1, -1),
    ))
  }

@delegate:ResourceContentHash(923700445)
public val Res.drawable.share_x_text_icon: DrawableResource by lazy {
    DrawableResource("drawable:share_x_text_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/share_x_text_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(425607155)
public val Res.drawable.sharex_app_icon: DrawableResource by lazy {
    DrawableResource("drawable:sharex_app_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/sharex_app_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1522264457)
public val Res.drawable.sharex_diaplay_icon: DrawableResource by lazy {
    // The name sharex_diaplay_icon is spelled identically in the property, id, file path and map
    // key. A rename has to touch all four places together, or the lookup and the file will no
    // longer agree.
    DrawableResource("drawable:sharex_diaplay_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/sharex_diaplay_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-103183538)
public val Res.drawable.sharex_icon: DrawableResource by lazy {
    DrawableResource("drawable:sharex_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/sharex_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-1960366387)
public val Res.drawable.sharex_web_browser_qr_image: DrawableResource by lazy {
    DrawableResource("drawable:sharex_web_browser_qr_image", setOf(
      ResourceItem(setOf(), "${MD}drawable/sharex_web_browser_qr_image.png", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1625985620)
public val Res.drawable.speaker_icon: DrawableResource by lazy {
    DrawableResource("drawable:speaker_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/speaker_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(-770320024)
public val Res.drawable.speaker_icon_off: DrawableResource by lazy {
    // speaker_icon_off is a separate resource from speaker_icon, not a state of it. It sorts right
    // after speaker_icon because the shorter name comes first.
    DrawableResource("drawable:speaker_icon_off", setOf(
      ResourceItem(setOf(), "${MD}drawable/speaker_icon_off.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1925560669)
public val Res.drawable.tv_icon: DrawableResource by lazy {
    DrawableResource("drawable:tv_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/tv_icon.xml", -1, -1),
    ))
  }

@delegate:ResourceContentHash(1395814156)
public val Res.drawable.wifi_icon: DrawableResource by lazy {
    DrawableResource("drawable:wifi_icon", setOf(
      ResourceItem(setOf(), "${MD}drawable/wifi_icon.xml", -1, -1),
    ))
  }

/**
 * Properties appear in alphabetical order of name, matching the order of puts in the collector.
 * That order does not affect the map's final contents because no two keys are equal.
 */
@delegate:ResourceContentHash(-1063537388)
public val Res.drawable.wifi_icon_big: DrawableResource by lazy {
    DrawableResource("drawable:wifi_icon_big", setOf(
      ResourceItem(setOf(), "${MD}drawable/wifi_icon_big.xml", -1, -1),
    ))
  }

/**
 * Opt-in marker from the resources library, so any caller must opt in to InternalResourceApi
 * before calling the function below.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Each key is the bare name without the "drawable:" prefix used in the resource id. For example,
  // "cellular_icon" maps to the resource whose id is "drawable:cellular_icon".
  map.put("cellular_icon", Res.drawable.cellular_icon)
  map.put("check_icon", Res.drawable.check_icon)
  map.put("compose_multiplatform", Res.drawable.compose_multiplatform)
  map.put("connected_device_icon", Res.drawable.connected_device_icon)
  map.put("delete_icon", Res.drawable.delete_icon)
  map.put("entire_screen_icon", Res.drawable.entire_screen_icon)
  map.put("extend_screen_icon", Res.drawable.extend_screen_icon)
  map.put("file_transfer_icon", Res.drawable.file_transfer_icon)
  map.put("full_screen_icon", Res.drawable.full_screen_icon)
  map.put("host_enabled_icon", Res.drawable.host_enabled_icon)
  map.put("ic_cast", Res.drawable.ic_cast)
  map.put("ic_chevron_right", Res.drawable.ic_chevron_right)
  map.put("ic_close", Res.drawable.ic_close)
  map.put("ic_edit", Res.drawable.ic_edit)
  map.put("ic_folder", Res.drawable.ic_folder)
  map.put("ic_keyboard", Res.drawable.ic_keyboard)
  map.put("ic_language", Res.drawable.ic_language)
  map.put("ic_lock", Res.drawable.ic_lock)
  map.put("ic_qr_code", Res.drawable.ic_qr_code)
  map.put("ic_remote", Res.drawable.ic_remote)
  map.put("ic_search_line", Res.drawable.ic_search_line)
  map.put("ic_settings", Res.drawable.ic_settings)
  map.put("ic_upload", Res.drawable.ic_upload)
  map.put("ic_volume_on", Res.drawable.ic_volume_on)
  map.put("lan_icon", Res.drawable.lan_icon)
  map.put("laptop_icon", Res.drawable.laptop_icon)
  map.put("left_arrow_icon", Res.drawable.left_arrow_icon)
  map.put("link_icon", Res.drawable.link_icon)
  map.put("mobile_icon", Res.drawable.mobile_icon)
  map.put("no_host_found_icon", Res.drawable.no_host_found_icon)
  map.put("no_network_icon", Res.drawable.no_network_icon)
  map.put("pin_icon", Res.drawable.pin_icon)
  map.put("record_icon", Res.drawable.record_icon)
  map.put("refresh_icon", Res.drawable.refresh_icon)
  map.put("remote_control_icon", Res.drawable.remote_control_icon)
  map.put("remove_icon", Res.drawable.remove_icon)
  map.put("reverse_screen_icon", Res.drawable.reverse_screen_icon)
  map.put("reverse_sharing_disabled_icon", Res.drawable.reverse_sharing_disabled_icon)
  map.put("reverse_sharing_enable_icon", Res.drawable.reverse_sharing_enable_icon)
  map.put("right_arrow_icon", Res.drawable.right_arrow_icon)
  // The map stores the very instance Res.drawable.satellite_icon returns, because the lazy
  // delegate caches it. A later property read and a map lookup therefore yield the same object.
  map.put("satellite_icon", Res.drawable.satellite_icon)
  map.put("satellite_icon_no_padding", Res.drawable.satellite_icon_no_padding)
  map.put("screen_cast_enabled_icon", Res.drawable.screen_cast_enabled_icon)
  map.put("screen_exclusive_disabled_icon", Res.drawable.screen_exclusive_disabled_icon)
  map.put("screen_exclusive_enable_icon", Res.drawable.screen_exclusive_enable_icon)
  map.put("search_icon", Res.drawable.search_icon)
  map.put("settings_icon", Res.drawable.settings_icon)
  // The key keeps the share_x_ spelling with an underscore, while the keys that follow use sharex_
  // without one. A caller looking up by string must use whichever form the entry has.
  map.put("share_x_app_download_qr_image", Res.drawable.share_x_app_download_qr_image)
  map.put("share_x_text_icon", Res.drawable.share_x_text_icon)
  map.put("sharex_app_icon", Res.drawable.sharex_app_icon)
  // The key must match the property spelling exactly. Looking up any other spelling returns null
  // from the map.
  map.put("sharex_diaplay_icon", Res.drawable.sharex_diaplay_icon)
  map.put("sharex_icon", Res.drawable.sharex_icon)
  map.put("sharex_web_browser_qr_image", Res.drawable.sharex_web_browser_qr_image)
  map.put("speaker_icon", Res.drawable.speaker_icon)
  map.put("speaker_icon_off", Res.drawable.speaker_icon_off)
  map.put("tv_icon", Res.drawable.tv_icon)
  map.put("wifi_icon", Res.drawable.wifi_icon)
  // This is the last put. Every key in this function is unique, so no entry added by one call
  // overwrites another added by the same call.
  map.put("wifi_icon_big", Res.drawable.wifi_icon_big)
}

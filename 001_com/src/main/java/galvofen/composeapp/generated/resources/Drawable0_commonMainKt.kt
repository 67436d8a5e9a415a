/*
 * Declares one lazily built DrawableResource per image in the drawable folder of the common
 * resource set, each as an extension property on Res.drawable, plus a collector that registers all
 * of them in a map supplied by the caller, keyed by bare name. Every property follows the same
 * recipe: an id of the form drawable:<name>, a single ResourceItem with no qualifiers, and a path
 * built from the shared MD prefix, the drawable folder, the name and the file extension. The
 * properties do not depend on each other, and the only state they share is the MD constant. The
 * collector is the one place that reads them all, which forces every lazy value to be built.
 */
package galvofen.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Root folder prefix for every path in this file. Because it is private to the file, the font file
 * can declare its own MD with the same text without a clash. It ends with a slash, so the paths
 * below append the folder name directly; for example, ic_cast resolves to
 * composeResources/galvofen.composeapp.generated.resources/drawable/ic_cast.xml.
 */
private const val MD: String = "composeResources/galvofen.composeapp.generated.resources/"

/**
 * The content hash annotation is placed on the lazy delegate rather than on the property, through
 * the delegate use-site target. The lazy block runs at most once, on first read, and every later
 * read returns the same DrawableResource instance.
 */
@delegate:ResourceContentHash(-1343060876)
internal val Res.drawable.cellular_icon: DrawableResource by lazy {
      // An empty qualifiers set means this single item is not tied to any locale, theme or
      // density, so it is the only candidate in every environment. An offset and size of -1 tell
      // the resource reader to load the whole file rather than a byte range inside a larger one.
      DrawableResource(
    id = "drawable:cellular_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/cellular_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * This property has the same shape as cellular_icon, and only the name in the id and path changes.
 * The drawable: prefix in the id means a drawable and a font with the same name still get
 * different ids.
 */
@delegate:ResourceContentHash(-861905924)
internal val Res.drawable.check_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:check_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/check_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-690893328)
internal val Res.drawable.entire_screen_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:entire_screen_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/entire_screen_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-1386423712)
internal val Res.drawable.extend_screen_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:extend_screen_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/extend_screen_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(272683538)
internal val Res.drawable.file_transfer_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:file_transfer_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/file_transfer_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * Names with the ic_ prefix are kept unchanged in the id, the path and the collector key; nothing
 * in this file strips or adds the prefix.
 */
@delegate:ResourceContentHash(-96329176)
internal val Res.drawable.ic_cast: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_cast",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_cast.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-558172548)
internal val Res.drawable.ic_chevron_right: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_chevron_right",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_chevron_right.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1594425673)
internal val Res.drawable.ic_close: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_close",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_close.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(636953486)
internal val Res.drawable.ic_edit: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_edit",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_edit.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1835216623)
internal val Res.drawable.ic_keyboard: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_keyboard",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_keyboard.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-620810083)
internal val Res.drawable.ic_language: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_language",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_language.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1709826251)
internal val Res.drawable.ic_qr_code: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_qr_code",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_qr_code.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(332636250)
internal val Res.drawable.ic_search_line: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_search_line",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_search_line.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1636886551)
internal val Res.drawable.ic_upload: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:ic_upload",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/ic_upload.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-812333684)
internal val Res.drawable.lan_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:lan_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/lan_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(120706079)
internal val Res.drawable.laptop_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:laptop_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/laptop_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1008087574)
internal val Res.drawable.link_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:link_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/link_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-673831895)
internal val Res.drawable.no_host_found_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:no_host_found_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/no_host_found_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(931981177)
internal val Res.drawable.no_network_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:no_network_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/no_network_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-773281948)
internal val Res.drawable.record_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:record_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/record_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(741533567)
internal val Res.drawable.refresh_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:refresh_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/refresh_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-237083003)
internal val Res.drawable.reverse_screen_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:reverse_screen_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/reverse_screen_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * Unlike the vector .xml entries around it, this item points at a .png file, so the extension in
 * the path must match the real file name. The id and the collector key carry no extension.
 */
@delegate:ResourceContentHash(1360178999)
internal val Res.drawable.satellite_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:satellite_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/satellite_icon.png",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * This is a separate resource with its own id and path, not a qualifier variant of satellite_icon,
 * so nothing here chooses between the two; each caller names the one it wants.
 */
@delegate:ResourceContentHash(-1895569381)
internal val Res.drawable.satellite_icon_no_padding: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:satellite_icon_no_padding",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/satellite_icon_no_padding.png",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(2040656803)
internal val Res.drawable.search_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:search_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/search_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(-937737146)
internal val Res.drawable.sharex_share_logo: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:sharex_share_logo",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/sharex_share_logo.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1925560669)
internal val Res.drawable.tv_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:tv_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/tv_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(1395814156)
internal val Res.drawable.wifi_icon: DrawableResource by lazy {
      DrawableResource(
    id = "drawable:wifi_icon",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}drawable/wifi_icon.xml",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * Copies every drawable declared in this file into the given map, keyed by the property name
 * without the drawable: prefix. Reading each property runs its lazy initializer, so all 28
 * resources exist after the call returns. The annotation requires callers to opt in to the
 * internal resource API.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // put replaces any value already stored under the same key. Calling this twice, or passing a map
  // that already holds one of these names, leaves the entry from this file in place.
  map.put("cellular_icon", Res.drawable.cellular_icon)
  map.put("check_icon", Res.drawable.check_icon)
  map.put("entire_screen_icon", Res.drawable.entire_screen_icon)
  map.put("extend_screen_icon", Res.drawable.extend_screen_icon)
  map.put("file_transfer_icon", Res.drawable.file_transfer_icon)
  map.put("ic_cast", Res.drawable.ic_cast)
  map.put("ic_chevron_right", Res.drawable.ic_chevron_right)
  map.put("ic_close", Res.drawable.ic_close)
  map.put("ic_edit", Res.drawable.ic_edit)
  map.put("ic_keyboard", Res.drawable.ic_keyboard)
  map.put("ic_language", Res.drawable.ic_language)
  map.put("ic_qr_code", Res.drawable.ic_qr_code)
  map.put("ic_search_line", Res.drawable.ic_search_line)
  map.put("ic_upload", Res.drawable.ic_upload)
  map.put("lan_icon", Res.drawable.lan_icon)
  map.put("laptop_icon", Res.drawable.laptop_icon)
  map.put("link_icon", Res.drawable.link_icon)
  map.put("no_host_found_icon", Res.drawable.no_host_found_icon)
  map.put("no_network_icon", Res.drawable.no_network_icon)
  map.put("record_icon", Res.drawable.record_icon)
  map.put("refresh_icon", Res.drawable.refresh_icon)
  map.put("reverse_screen_icon", Res.drawable.reverse_screen_icon)
  map.put("satellite_icon", Res.drawable.satellite_icon)
  map.put("satellite_icon_no_padding", Res.drawable.satellite_icon_no_padding)
  map.put("search_icon", Res.drawable.search_icon)
  map.put("sharex_share_logo", Res.drawable.sharex_share_logo)
  map.put("tv_icon", Res.drawable.tv_icon)
  // The entries follow the same alphabetical order as the property declarations above. A new
  // drawable needs both a property and a line here; otherwise it works when read directly but is
  // absent from the map.
  map.put("wifi_icon", Res.drawable.wifi_icon)
}

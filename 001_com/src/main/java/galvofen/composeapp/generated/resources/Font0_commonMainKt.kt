/*
 * Declares lazily built FontResource values for the bold and regular .ttf files on Res.font, plus
 * a collector that adds both to a map by bare name. They use the same single-item, unqualified,
 * whole-file recipe as the drawables.
 */
package galvofen.composeapp.generated.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/galvofen.composeapp.generated.resources/"

@delegate:ResourceContentHash(911337534)
internal val Res.font.inter_bold: FontResource by lazy {
      FontResource(
    id = "font:inter_bold",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}font/inter_bold.ttf",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

@delegate:ResourceContentHash(911337534)
internal val Res.font.inter_regular: FontResource by lazy {
      FontResource(
    id = "font:inter_regular",
    items = setOf(
      ResourceItem(
    qualifiers = emptySet(),
    path = "${MD}font/inter_regular.ttf",
    offset = -1,
    size = -1,
      ),
    ),
  )
}

/**
 * Reading both properties here builds them if they have not been read yet, and an existing map
 * entry with the same key is overwritten.
 */
@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_regular", Res.font.inter_regular)
}

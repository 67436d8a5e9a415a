/*
 * Resolves resource paths under one fixed composeResources prefix, either reading their bytes or
 * giving their URI, and declares empty objects for resource kinds.
 */
package galvofen.composeapp.generated.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class) internal object Res {
  /**
   * The prefix already ends in a slash, so path should be relative: "a.png" gives ".../a.png",
   * while "/a.png" gives a double slash.
   */
  public suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/galvofen.composeapp.generated.resources/" + path)

  public fun getUri(path: String): String =
      getResourceUri("composeResources/galvofen.composeapp.generated.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}

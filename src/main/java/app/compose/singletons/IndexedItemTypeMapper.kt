/*
 * Maps a list index to whatever type key the selector returns for that item, possibly null.
 */
package app.compose.singletons

class IndexedItemTypeMapper(
  private val typeSelector: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {

  override fun invoke(index: Int): Any? = mapItemType(index)

  fun mapItemType(index: Int): Any? = typeSelector(items[index])
}

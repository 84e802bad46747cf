package app.compose.singletons

class IndexedItemKeyMapper(
  private val keySelector: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = mapItem(index)

  fun mapItem(index: Int): Any? = keySelector(items[index])
}

package app.compose.singletons

class IndexedItemKeyMapper(
  private val keySelector: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any {
  // An item without a key falls back to its index
  override fun invoke(index: Int): Any = mapItem(index) ?: index

  fun mapItem(index: Int): Any? = keySelector(items[index])
}

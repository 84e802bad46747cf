package commentary

class IndexedItemMapper2(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(p1: Int) = mapItemAt(p1)

    private fun mapItemAt(item: Int): Any? {
        return transform.invoke(items.get(item))
    }
}

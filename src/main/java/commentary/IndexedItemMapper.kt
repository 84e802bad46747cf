/*
 * Maps a list index to transform applied to the item at that index; an out-of-range index throws
 * from List.get.
 */
package commentary

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = mapItemAt(index)

    private fun mapItemAt(index: Int): Any? {
        return transform.invoke(items.get(index))
    }
}

package commentary

// Maps a list index to the value the selector gives for the item at that index
internal class TypedItemMapper<T>(
    val selector: (T) -> Any?,
    val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = selector(items[index])
}

package commentary

// Applies the wrapped function to the item at the given index
class ItemKeyMapper(private val keyFunction: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return keyFunction.invoke(items.get(index))
    }
}

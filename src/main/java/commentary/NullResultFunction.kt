package commentary

// Gives every list item the same (null) content type
internal object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

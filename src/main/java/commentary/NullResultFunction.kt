package commentary

// Gives every list item the same (null) content type
internal object NullResultFunction : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

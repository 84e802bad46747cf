package commentary

// Gives every list item the same (null) content type
internal object NullResultCallback : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}

package commentary

// Gives every list item the same (null) content type
internal object NullResultCallback : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}

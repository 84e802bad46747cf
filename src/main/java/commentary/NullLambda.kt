package commentary

object NullLambda : (Any?) -> Nothing? {
    override operator fun invoke(p1: Any?): Nothing? = null
}

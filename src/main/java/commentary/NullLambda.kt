/*
 * Stateless function object that ignores its argument and always returns null.
 */
package commentary

object NullLambda : (Any?) -> Nothing? {
    override operator fun invoke(value: Any?): Nothing? = null
}

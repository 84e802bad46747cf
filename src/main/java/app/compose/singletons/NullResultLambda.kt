/*
 * A shared function object that ignores its argument and always returns null.
 */
package app.compose.singletons

object NullResultLambda : (Any?) -> Nothing? {

  override fun invoke(item: Any?): Nothing? = null
}

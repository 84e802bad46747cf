/*
 * A string function that returns a comma for any input.
 */
package app.usage

object CommaJoiner: (String) -> CharSequence {
    override fun invoke(item: String) = ","
}

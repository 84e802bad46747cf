/*
 * Predicate over strings that rejects every input by returning false.
 */
package flipboard.gui

internal object AlwaysFalseFilter : (String) -> Boolean {
    override fun invoke(v: String): Boolean = false
}

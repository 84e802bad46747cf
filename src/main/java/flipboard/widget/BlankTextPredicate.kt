/*
 * True for null or empty text; whitespace-only text returns false.
 */
package flipboard.widget

object BlankTextPredicate : (String?) -> Boolean {
    override fun invoke(value: String?): Boolean {
        return value.isNullOrEmpty()
    }
}

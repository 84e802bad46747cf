/*
 * Predicate true when the string has any non-whitespace character.
 */
package flipboard.activities

internal object NotBlankCheck : (String) -> Boolean {
    override fun invoke(str: String): Boolean {
        return !str.isBlank()
    }
}

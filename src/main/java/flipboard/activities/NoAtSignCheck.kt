/*
 * Predicate true only for a non-empty string with no @ character.
 */
package flipboard.activities

import java.util.regex.Pattern

internal object NoAtSignCheck : (String) -> Boolean {
    override fun invoke(str: String): Boolean {
        return Pattern.compile("[^@]+").matcher(str).matches()
    }
}

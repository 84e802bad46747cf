/*
 * Predicate true only when the whole string matches Android's email pattern.
 */
package flipboard.activities

import android.util.Patterns

internal object EmailAddressCheck : (String) -> Boolean {
    override fun invoke(str: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(str).matches()
    }
}

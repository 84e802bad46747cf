/*
 * Callable that writes the chosen string directly into the given preference's summary.
 */
package app.settings

import androidx.preference.Preference

internal class SummaryUpdater(
    private val preference: Preference
) : (String) -> Unit {
    override fun invoke(selected: String) {
        preference.summary = selected
    }

}

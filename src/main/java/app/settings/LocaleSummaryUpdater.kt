package app.settings

import android.content.Context
import androidx.preference.Preference
import app.di.LocaleManager

// Prompt restart if the effective language will change after applying this locale selection.
internal class LocaleSummaryUpdater(
    private val preference: Preference,
    private val newValue: String,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        preference.summary = InternalToolsFragment.currentLocaleLabel()
        if (LocaleManager.effectiveLocale != newValue) {
            AppRestarter.showRestartDialog(context, "Locale changed")
        }
    }
}

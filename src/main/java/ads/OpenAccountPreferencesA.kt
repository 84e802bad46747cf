/*
 * Opens the preference activity on its account screen, using the given context.
 */
package ads

import android.content.Context
import flipboard.preference.FLPreferenceActivity

class OpenAccountPreferencesA (private val context: Context) : Function0<Unit> {
    override fun invoke() {
        FLPreferenceActivity.open(context, FLPreferenceActivity.TargetScreen.Account)
    }
}

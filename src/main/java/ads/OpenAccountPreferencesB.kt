/*
 * When invoked with no arguments, opens the account screen of the preference activity.
 */
package ads

import android.content.Context
import flipboard.preference.FLPreferenceActivity

class OpenAccountPreferencesB (private val context: Context) : Function0<Unit> {
    override fun invoke() {
        FLPreferenceActivity.open(context, FLPreferenceActivity.TargetScreen.Account)
    }
}

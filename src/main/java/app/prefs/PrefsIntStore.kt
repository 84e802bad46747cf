/*
 * Saves and reads integer preferences in the user settings store, keyed by each preference's name;
 * getInt returns the given default when nothing is stored.
 */
package app.prefs

import androidx.core.content.edit
import app.preference.Preference2
import app.preference.PreferenceStore
import flipboard.service.getUserSettingsPrefs

object PrefsIntStore : PreferenceStore {
    override fun setInt(pref: Preference2, value: Int) {
        getUserSettingsPrefs().edit {
            putInt(pref.name, value)
        }
    }

    override fun getInt(pref: Preference2, default: Int) =
        getUserSettingsPrefs().getInt(pref.name, default)
}

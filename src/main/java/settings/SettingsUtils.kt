/*
 * Reads user settings that change how sections are shown.
 */
package settings

import flipboard.service.SettingsPrefs

object SettingsUtils {
    /** Whether boards grouped under a root topic get the group styling (and their personalize button). */
    fun showGroupStyling(): Boolean =
        SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_show_group_styling", false)
}

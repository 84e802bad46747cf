/*
 * Holds the two more-topics search flags set by ExperimentsManager, and lets builds with the
 * internal package override both through one settings preference.
 */
package app.experiments

import flipboard.service.FlipboardManager
import flipboard.service.SettingsPrefs

object SearchMoreTopicsOverrides {
    private var moreTopicsSearchEnabled: Boolean = false
    private var moreTopicsSearchAltEnabled: Boolean = false

    /**
     * An override of "0" means none. Otherwise "3" or "5" enables main search and "4" or "5" the
     * alternate, matching the experiment groups, so "1" turns both off.
     */
    val isMoreTopicsSearchEnabled: Boolean get() {
        if (FlipboardManager.instance.hasInternalPackage()) {
            val overrideValue =
                SettingsPrefs.settingsPrefs.getString("pref_key_search_more_topics_override", "0")
            if (overrideValue != "0") {
                return overrideValue == "3" || overrideValue == "5"
            }
        }
        return moreTopicsSearchEnabled
    }

    val isMoreTopicsSearchAltEnabled: Boolean get() {
        if (FlipboardManager.instance.hasInternalPackage()) {
            val overrideValue =
                SettingsPrefs.settingsPrefs.getString("pref_key_search_more_topics_override", "0")
            if (overrideValue != "0") {
                return overrideValue == "4" || overrideValue == "5"
            }
        }
        return moreTopicsSearchAltEnabled
    }

    fun setMoreTopicsSearchEnabled(enabled: Boolean) {
        moreTopicsSearchEnabled = enabled
    }

    fun setMoreTopicsSearchAltEnabled(enabled: Boolean) {
        moreTopicsSearchAltEnabled = enabled
    }
}

package features

import flipboard.service.SettingsPrefs

/** Debug setting: treat every section as refreshable, so each visit fetches its feed again. */
object RefreshSettings {
    const val PREF_KEY_ALWAYS_REFRESH = "pref_key_always_refresh"

    @JvmStatic
    fun alwaysRefresh(): Boolean = SettingsPrefs.settingsPrefs.getBoolean(PREF_KEY_ALWAYS_REFRESH, false)
}

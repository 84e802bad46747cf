package settings

import flipboard.service.SettingsPrefs

/** The user setting that opens tapped articles (posts) in a Custom Tab instead of the app's item view. */
object HeaderPackageItem {
    fun isEnabled(): Boolean =
        SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_open_posts_in_custom_tab", false)
}

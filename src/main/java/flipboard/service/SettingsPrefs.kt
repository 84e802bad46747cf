package flipboard.service

import android.content.SharedPreferences
import storage.SharedPreferencesFactory

private val settingsLazy = lazy {
    SharedPreferencesFactory.sharedPreferences(FlipboardApp.instance.appContext, SharedPreferencesFactory.Name.flipboard_settings)
}

private val userSettingsLazy = lazy {
    SharedPreferencesFactory.sharedPreferences(FlipboardApp.instance.appContext, SharedPreferencesFactory.Name.user_settings)
}

private val noBackupSettingsLazy = lazy {
    SharedPreferencesFactory.sharedPreferences(FlipboardApp.instance.appContext, SharedPreferencesFactory.Name.flipboard_settings_no_backup)
}

val settingsPrefs by settingsLazy
val userSettingsPrefs by userSettingsLazy
val noBackupPrefs: SharedPreferences by noBackupSettingsLazy

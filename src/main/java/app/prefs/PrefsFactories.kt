/*
 * The preference files AppComponent hands out: the app's settings (also holding the device and
 * user ids, as FlipboardManager keeps them) and the user's own settings.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import storage.SharedPreferencesFactory

object AppPreferencesFactory {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        SharedPreferencesFactory.sharedPreferences(context, SharedPreferencesFactory.Name.flipboard_settings)
}

object UserPreferencesFactory {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        SharedPreferencesFactory.sharedPreferences(context, SharedPreferencesFactory.Name.flipboard_settings)
}

object SettingsPreferencesFactory {
    @JvmStatic
    fun provide(context: Context): SharedPreferences =
        SharedPreferencesFactory.sharedPreferences(context, SharedPreferencesFactory.Name.user_settings)
}

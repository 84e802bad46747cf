/*
 * Stores the user's light, dark or follow-system theme choice in the settings shared preferences
 * and hands it to AppCompatDelegate. setThemeMode writes the choice and then calls applyThemeMode,
 * which reads it back through getThemeMode. If nothing has been stored yet, the default is SYSTEM
 * on API 29 and above, and LIGHT on older devices.
 */
package app.ads2

import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.core.R
import flipboard.service.SettingsPrefs

object DayNightThemeManager {

    fun applyThemeMode() {
        AppCompatDelegate.setDefaultNightMode(getThemeMode().mode)
    }

    fun getThemeMode(): ThemeMode {
        // Following the system theme needs API 29; older devices default to light.
        val defaultThemeMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ThemeMode.SYSTEM
        else
            ThemeMode.LIGHT
        // The stored value is the enum ordinal, so DARK is saved as 2 and maps back to entries[2].
        // Reordering the entries would change what saved values mean. A stored int outside 0..2
        // makes this index throw.
        return ThemeMode.entries[SettingsPrefs.getSharedPreferences().getInt(THEME_MODE_KEY, defaultThemeMode.ordinal)]
    }

    fun setThemeMode(value: ThemeMode) {
        SettingsPrefs.getSharedPreferences().edit {
            putInt(THEME_MODE_KEY, value.ordinal)
        }
        // edit {} updates the in-memory preferences before this line runs, so the re-read inside
        // applyThemeMode already sees the new value.
        applyThemeMode()
    }

    private const val THEME_MODE_KEY = "pref_key_day_night_mode"

    enum class ThemeMode(@param:StringRes val displayNameResId: Int, val mode: Int, val requiresApi29: Boolean) {
        SYSTEM(
            displayNameResId = R.string.theme_option_follow_system,
            mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            requiresApi29 = true
        ),
        LIGHT(
            displayNameResId = R.string.theme_option_light,
            mode = AppCompatDelegate.MODE_NIGHT_NO,
            requiresApi29 = false
        ),
        DARK(
            displayNameResId = R.string.theme_option_dark,
            mode = AppCompatDelegate.MODE_NIGHT_YES,
            requiresApi29 = false
        );
    }
}

/*
 * Builds a theme picker screen in code with one radio entry per DayNightThemeManager.ThemeMode,
 * leaving out modes flagged requiresApi29 on devices below Android 10. The entry for the stored
 * mode starts checked. A single selectedPreference reference, shared by all click listeners, lets
 * a click uncheck the previous entry before recording the new one, and then write the mode only
 * when it differs from the stored one.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.ads2.DayNightThemeManager
import app.ads2.DayNightThemeManager.ThemeMode
import flipboard.preference.RadioButtonPreference

class AdModeSettingsFragment : PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val rootPrefScreen = preferenceManager.createPreferenceScreen(context)
        val currentThemeMode = DayNightThemeManager.getThemeMode()
        // Stays null when no listed mode matches the stored one, for example when that mode was
        // skipped by the API check; the first click then just records its entry.
        var selectedPreference: CheckBoxPreference? = null
        for (themeMode in ThemeMode.entries) {
            if (themeMode.requiresApi29 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) continue // skip themes that are not supported by the current android version
            val pref = RadioButtonPreference(context).apply {
                setTitle(themeMode.displayNameResId)
                isChecked = themeMode == currentThemeMode
                if (isChecked) selectedPreference = this
                setOnPreferenceClickListener {
                    if (selectedPreference != this@apply) {
                        selectedPreference?.apply {
                            isChecked = false
                        }
                        selectedPreference = this@apply
                    }
                    // Re-reading the stored mode skips setThemeMode when the already active entry
                    // is tapped again.
                    if (DayNightThemeManager.getThemeMode() != themeMode)
                        DayNightThemeManager.setThemeMode(themeMode)
                    true
                }
                isIconSpaceReserved = false
            }
            rootPrefScreen.addPreference(pref)
        }

        preferenceScreen = rootPrefScreen
    }
}

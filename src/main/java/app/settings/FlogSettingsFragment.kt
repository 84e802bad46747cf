/*
 * Builds a logging debug screen with two categories. The first holds a persisted checkbox that
 * switches FLog logging through LogTag. The second holds one checkbox per name returned by
 * FlipLog.getAllLogNames, and each of these flips that log's isEnabled flag. The FLog checkbox
 * stores its state in "flipboard_settings" under its key. The legacy checkboxes have no key, so
 * they take their initial state from each log when the screen is built.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import vn.LogTag
import flipboard.util.FlipLog

class FlogSettingsFragment : PreferenceFragmentCompat() {

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    preferenceManager.sharedPreferencesName = "flipboard_settings"
    val context = requireContext()
    val screen = preferenceManager.createPreferenceScreen(context)

    addFlogPreferences(context, screen)
    addLegacyLogPreferences(context, screen)

    preferenceScreen = screen
  }

  private fun addFlogPreferences(context: Context, screen: PreferenceScreen) {
    val category = PreferenceCategory(context).apply {
      title = "FLog"
      isIconSpaceReserved = false
    }
    screen.addPreference(category)

    category.addPreference(CheckBoxPreference(context).apply {
      key = "pref_key_flogging_enabled"
      title = "Enable FLogs"
      setDefaultValue(false)
      // The change listener runs before the new value is saved, and returning true lets it be
      // stored.
      setOnPreferenceChangeListener { preference, newValue -> onFlogToggled(preference, newValue) }
      isIconSpaceReserved = false
    })
  }

  private fun addLegacyLogPreferences(context: Context, screen: PreferenceScreen) {
    val category = PreferenceCategory(context).apply {
      title = "Legacy logs"
      isIconSpaceReserved = false
    }
    screen.addPreference(category)

    FlipLog.getAllLogNames().forEach { logName ->
      category.addPreference(CheckBoxPreference(context).apply {
        title = logName
        val log = FlipLog.getOrCreate(logName)
        isChecked = log.isEnabled
        // The handler inverts the log's own flag rather than reading the checkbox, so checkbox and
        // log stay aligned because both start from log.isEnabled.
        setOnPreferenceClickListener { preference -> toggleLegacyLog(logName, preference) }
        isIconSpaceReserved = false
      })
    }
  }

  companion object {
    private fun onFlogToggled(preference: Preference, newValue: Any?): Boolean {
      // Only a Boolean true enables logging; null or any other value disables it.
      LogTag.setFloggingEnabled(newValue == true)
      return true
    }

    private fun toggleLegacyLog(logName: String, preference: Preference): Boolean {
      val log = FlipLog.getOrCreate(logName)
      log.isEnabled = !log.isEnabled
      return true
    }
  }
}

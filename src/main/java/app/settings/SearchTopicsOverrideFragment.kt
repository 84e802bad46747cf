/*
 * Shows one list preference, stored in "flipboard_settings" under
 * "pref_key_search_more_topics_override", that picks one of four override modes for the
 * search-more-topics test.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {
  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    preferenceManager.sharedPreferencesName = "flipboard_settings"
    val context = requireContext()
    val screen = preferenceManager.createPreferenceScreen(context)

    screen.addPreference(ListPreference(context).apply {
      key = "pref_key_search_more_topics_override"
      title = "Override no dynamic sections test (739)"
      summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
      dialogTitle = "Override no dynamic sections test (739)"
      isIconSpaceReserved = false

      entries = arrayOf(
        "No Override", "Hint Only", "Title change only", "Both Hint and Title change"
      )
      // Values pair with the labels above by index, so "Hint Only" stores "3". The default "0" is
      // written when the key is missing.
      entryValues = arrayOf("0", "3", "4", "5")
      setDefaultValue("0")
    })

    preferenceScreen = screen
  }
}

package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.SettingsDensityActivity
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

/**
 * How densely items are laid out on the pages of every section (the user's global prominence
 * override): automatic, more items per page or fewer, larger items. A section can still override it
 * from its own density settings.
 */
class ItemDisplayModeFragment : PreferenceFragmentCompat() {
    companion object {
        /** The label of the current choice, for the summary of the settings row. */
        val displayModeSummary: String
            get() = SettingsDensityActivity.getOverrideLabel(currentOverride, true)

        private val currentOverride: String?
            get() = FlipboardManager.instance.currentUser.getUserState()?.state?.data?.prominenceOverrideType
    }

    /** The stored values of the choices; null follows the automatic density. */
    private val overrideValues = listOf(null, "highDensity", "lowDensity")

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val current = currentOverride
        var currentPreference: CheckBoxPreference? = null
        overrideValues.forEach { value ->
            val preference = RadioButtonPreference(context)
            preference.title = SettingsDensityActivity.getOverrideLabel(value, true)
            preference.isChecked = value == current
            if (preference.isChecked) {
                currentPreference = preference
            }
            preference.setOnPreferenceClickListener {
                if (currentPreference != preference) {
                    currentPreference?.isChecked = false
                    currentPreference = preference
                    FlipboardManager.instance.currentUser.setProminenceOverride(value)
                }
                true
            }
            preference.isIconSpaceReserved = false
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}

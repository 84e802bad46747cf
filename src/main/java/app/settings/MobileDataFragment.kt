/*
 * Shows the mobile-data options as a radio list and stores the key of the picked option in the
 * network manager's mobileDataSetting. Each MobileDataOption pairs a stored key with a label. Both
 * the screen and getCurrentOptionNameResId map the stored value back to an option, falling back to
 * Enabled. The click listeners share currentPreference to move the check mark between rows.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

class MobileDataFragment : PreferenceFragmentCompat() {
    companion object {
        @StringRes
        fun getCurrentOptionNameResId(): Int {
            // A stored value that matches no key maps to Enabled; "ondemand" maps to OnDemand and
            // its label.
            val option = MobileDataOption.entries.firstOrNull {
                it.key == FlipboardManager.instance.networkManager.mobileDataSetting
            } ?: MobileDataOption.Enabled
            return option.displayNameResId
        }
    }

    private enum class MobileDataOption(
        val key: String,
        @param:StringRes val displayNameResId: Int
    ) {
        Enabled("enabled", R.string.settings_mobile_data_enabled),
        OnDemandVideoOnly(
            "ondemand_video_only",
            R.string.settings_mobile_data_not_load_video_but_load_image
        ),
        OnDemand("ondemand", R.string.settings_mobile_data_not_load_video_and_image),
        Disabled("disabled", R.string.settings_mobile_data_disabled)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        val currentOption = MobileDataOption.entries.firstOrNull {
            it.key == FlipboardManager.instance.networkManager.mobileDataSetting
        } ?: MobileDataOption.Enabled

        // Shared by all click listeners: it holds the row now checked, so a click on another row
        // can uncheck the previous one.
        var currentPreference: CheckBoxPreference? = null
        MobileDataOption.entries.forEach { option ->
            val preference = RadioButtonPreference(context)
            preference.setTitle(option.displayNameResId)
            preference.setChecked(option == currentOption)
            if (preference.isChecked) {
                currentPreference = preference
            }
            preference.setOnPreferenceClickListener {
                if (currentPreference != preference) {
                    currentPreference?.setChecked(false)
                    currentPreference = preference
                }

                // The key is written on every click, including a click on the row already chosen.
                FlipboardManager.instance.networkManager.mobileDataSetting = option.key
                true
            }
            preference.setIconSpaceReserved(false)
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}

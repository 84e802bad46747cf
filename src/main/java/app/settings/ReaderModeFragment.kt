/*
 * Offers Flip and Scroll as a radio list whose choice is kept in the boolean
 * FeatureSwitches.isScrollMode. The mode is derived from that flag rather than stored, so false
 * maps to Flip. getCurrentModeNameResId and the screen use the same mapping. Clicking a row
 * updates the flag, moves the check mark through the shared currentPreference and submits a usage
 * event.
 */
package app.settings

import android.os.Bundle
import androidx.annotation.StringRes
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import app.ngl.FeatureSwitches
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.toolbox.usage.UsageEvent

class ReaderModeFragment : PreferenceFragmentCompat() {
    companion object {
        @StringRes
        fun getCurrentModeNameResId(): Int {
            val currentMode = if (FeatureSwitches.isScrollMode) Mode.Scroll else Mode.Flip
            return currentMode.displayNameResId
        }
    }

    private enum class Mode(@param:StringRes val displayNameResId: Int) {
        Flip(R.string.ngl_opt_in_setting_mode_flip),
        Scroll(R.string.ngl_opt_in_setting_mode_scroll)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val apiManager = preferenceManager
        val context = requireContext()
        val screen = apiManager.createPreferenceScreen(context)

        val currentMode = if (FeatureSwitches.isScrollMode) Mode.Scroll else Mode.Flip
        // Every listener reads and replaces this, so a click unchecks whichever row was checked
        // before it.
        var currentPreference: CheckBoxPreference? = null
        Mode.entries.forEach { mode ->
            val preference = RadioButtonPreference(context)
            preference.setTitle(mode.displayNameResId)
            preference.setChecked(mode == currentMode)
            if (preference.isChecked) {
                currentPreference = preference
            }
            preference.setOnPreferenceClickListener {
                if (currentPreference != preference) {
                    currentPreference?.setChecked(false)
                    currentPreference = preference
                }

                val isScrollMode = mode == Mode.Scroll
                FeatureSwitches.isScrollMode = isScrollMode

                // A general-category event is sent on every click, even when the mode did not
                // change. It is toggle_on when Scroll is picked and toggle_off for Flip, and its
                // type is ngl_opt_in_settings.
                UsageEvent.create(
                    if (isScrollMode) UsageEvent.EventAction.toggle_on else UsageEvent.EventAction.toggle_off,
                    UsageEvent.EventCategory.general
                ).apply {
                    set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.ngl_opt_in_settings)
                }.submit(true)
                true
            }
            preference.setIconSpaceReserved(false)
            screen.addPreference(preference)
        }

        preferenceScreen = screen
    }
}

/*
 * Builds a debug settings screen in code, backed by the "flipboard_settings" preferences file. It
 * has a Flint category whose ad and order overrides are edited through FlintOverrides dialogs, and
 * a GAM category with two persisted check boxes, an ad unit override entry that opens
 * CustomOverridesFragment, and a pre-roll override dialog. Dialog entries refresh their summaries
 * through callbacks. The ad unit entry is refreshed by a shared-preferences listener that lives
 * from onCreate to onDestroy.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AdOverrideSettings
import flipboard.service.FlintOverrides
import flipboard.service.SettingsPrefs

class DebugSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Reacts only to "pref_key_gam_unit_id_override"; findPreference returns null before the
     * screen is built, so the safe call skips the update then.
     */
    private val preferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.setSummary(AdOverrideSettings.getOverrideSummary())
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any keyed preference is added, so the check boxes below read and store their
        // values in this file.
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()
        val rootPrefScreen = preferenceManager.createPreferenceScreen(context)
        // populate debug settings
        addFlintPreferences(context, rootPrefScreen)
        addGamPreferences(context, rootPrefScreen)

        preferenceScreen = rootPrefScreen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered here and removed in onDestroy, so the listener follows the fragment's
        // lifetime rather than its view's, and only one registration exists per instance.
        SettingsPrefs.getInstance().registerOnSharedPreferenceChangeListener(preferenceChangeListener)
    }

    override fun onDestroy() {
        SettingsPrefs.getInstance().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener)
        super.onDestroy()
    }

    private fun addFlintPreferences(context: Context, rootPrefScreen: PreferenceScreen) {
        // Flint Category
        val flintCategory = PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }
        rootPrefScreen.addPreference(flintCategory)

        // Flint Ad Override
        val flintAdOverride = Preference(context).apply {
            title = "Ad override"
            summary = readAdOverride()
            setOnPreferenceClickListener {
                // The callback re-reads the override so the summary reflects the dialog's result,
                // showing "(No override)" when it is cleared.
                FlintOverrides.showAdOverrideDialog(context) { summary = readAdOverride() }
                true
            }
            isIconSpaceReserved = false
        }
        flintCategory.addPreference(flintAdOverride)

        // Flint Order Override
        val flintOrderOverride = Preference(context).apply {
            title = "Order override"
            summary = readOrderOverride()
            setOnPreferenceClickListener {
                FlintOverrides.showOrderOverrideDialog(context) { summary = readOrderOverride() }
                true
            }
            isIconSpaceReserved = false
        }
        flintCategory.addPreference(flintOrderOverride)

    }

    private fun addGamPreferences(context: Context, rootPrefScreen: PreferenceScreen) {
        // GAM Category
        val gamCategory = PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }
        rootPrefScreen.addPreference(gamCategory)

        // GAM Use Direct Request
        val gamUseDirectRequest = CheckBoxPreference(context).apply {
            // Keyed and persistent by default, so the checked state is saved under this key; false
            // is used until something is stored.
            key = "pref_key_enable_dfp_direct_request"
            title = "Enable GAM direct request"
            setDefaultValue(false)
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamUseDirectRequest)

        // GAM enabled debug menu
        val gamEnableDebugMenu = CheckBoxPreference(context).apply {
            key = "pref_key_enable_dfp_debug_menu_in_toolbar"
            title = "Enable GAM debug menu in Toolbar overflow"
            isSingleLineTitle = false
            setDefaultValue(false)
            // Returning true lets the new value be saved even if the user picks "later" in the
            // dialog. newValue == true is false for anything but a Boolean true, so the title then
            // reads "disabled".
            setOnPreferenceChangeListener { _, newValue ->
                // app restart required
                AppRestarter.showRestartDialog(context, "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
                true
            }
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamEnableDebugMenu)

        // GAM ad unit ID override
        val gamUnitIdOverride = Preference(context).apply {
            key = "pref_key_ad_unit_id_override_picker"
            // Nothing is stored for this entry; its key exists so the listener above can find it,
            // and fragment names the screen to open when it is tapped.
            isPersistent = false
            title = "GAM Ad Unit ID Override"
            summary = AdOverrideSettings.getOverrideSummary()
            fragment = CustomOverridesFragment::class.java.name
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(gamUnitIdOverride)

        // GAM pre-roll unit ID override
        val prerollUnitIdOverride = Preference(context).apply {
            title = "Pre-roll Ad Unit ID Override"
            summary = readPreRollOverride()
            setOnPreferenceClickListener {
                // Same pattern as the Flint entries: the dialog's callback re-reads the pre-roll
                // override into the summary.
                AdOverrideSettings.showPrerollOverrideDialog(context) { summary = readPreRollOverride() }
                true
            }
            isIconSpaceReserved = false
        }
        gamCategory.addPreference(prerollUnitIdOverride)


    }

    companion object {
        /**
         * All three readers map a null override to the same "(No override)" summary text.
         */
        private fun readAdOverride(): String {
            return FlintOverrides.getAdOverride() ?: "(No override)"
        }

        private fun readOrderOverride(): String {
            return FlintOverrides.getOrderOverride() ?: "(No override)"
        }

        private fun readPreRollOverride(): String {
            return AdOverrideSettings.prerollUnitIdOverride ?: "(No override)"
        }
    }
}

/*
 * Builds a debug preference screen for choosing one ad unit id override, which is stored in
 * AdOverrideSettings.unitIdOverride together with its display name. onCreatePreferences adds an
 * un-set entry, a custom-overrides category and two groups filled from the config's override maps,
 * and addOverrideOption creates every radio-style option. selectedOverride tracks the option shown
 * as checked, so picking another option or un-setting can uncheck it by hand even though the
 * options sit in different categories. Adding or deleting custom ids clears the custom category
 * and rebuilds it from AdOverrideSettings.unitIdCustomOverrides.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.RadioButtonPreference
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigSettingStore
import app.util.isNotNullOrEmpty

class CustomOverridesFragment : PreferenceFragmentCompat() {
    /**
     * Set while building when an option's unit id equals the stored override, and again on each
     * selection; if one unit id appears in several groups, all of those options start checked but
     * only the one built last is held here.
     */
    private var selectedOverride: CheckBoxPreference? = null

    /**
     * Fills the custom category in a fixed order: the add entry, then one option per stored custom
     * unit id with a null key so the id becomes the title, then the delete-all entry, which
     * appears only when that list is non-empty.
     */
    private fun addCustomOverrideOptions(category: PreferenceCategory) {
        val addCustomOverride = Preference(category.context)
        addCustomOverride.title = "<Add custom>"
        addCustomOverride.summary = "make sure to select it afterwards"
        addCustomOverride.setOnPreferenceClickListener { preference: Preference -> onAddCustomOverrideClicked(addCustomOverride, category, preference) }
        addCustomOverride.isIconSpaceReserved = false
        category.addPreference(addCustomOverride)
        val customOverrides = AdOverrideSettings.unitIdCustomOverrides
        if (customOverrides != null) {
            for (unitId in customOverrides) {
                addOverrideOption(category, null, unitId)
            }
        }
        if ((AdOverrideSettings.unitIdCustomOverrides.isNotNullOrEmpty())) {
            val removeCustomOverrides = Preference(category.context)
            removeCustomOverrides.title = "<Delete all custom>"
            removeCustomOverrides.summary = "clears the custom overrides list"
            removeCustomOverrides.setOnPreferenceClickListener { preference: Preference -> onDeleteAllOverridesClicked(category, preference) }
            removeCustomOverrides.isIconSpaceReserved = false
            category.addPreference(removeCustomOverrides)
        }
    }

    private fun onAddCustomOverrideClicked(addCustomOverride: Preference, category: PreferenceCategory, preference: Preference): Boolean {
        val context = addCustomOverride.context
        // The category is rebuilt inside the dialog callback, so it reflects the stored custom ids
        // once the dialog reports back; removeAll comes first so the entries built earlier are not
        // duplicated.
        AdOverrideSettings.showCustomUnitIdDialog(context) {
            category.removeAll() //remove all pref
            addCustomOverrideOptions(category)
        }
        return true
    }

    private fun onDeleteAllOverridesClicked(category: PreferenceCategory, preference: Preference):Boolean {
        // The list is cleared before the rebuild, so the rebuilt category holds only the add
        // entry; the chosen override itself is left as it is.
        AdOverrideSettings.unitIdCustomOverrides = null
        category.removeAll() //remove all pref
        addCustomOverrideOptions(category)
        return true
    }

    private fun addOverrideGroup(screen: PreferenceScreen, groupName: String, overrides: Map<String, String>) {
        val overrideGroupCategory = PreferenceCategory(screen.context)
        overrideGroupCategory.title = groupName
        overrideGroupCategory.isIconSpaceReserved = false
        screen.addPreference(overrideGroupCategory)
        for ((key, value) in overrides) {
            addOverrideOption(overrideGroupCategory, key, value)
        }
    }

    private fun addOverrideOption(category: PreferenceCategory, key: String?, unitId: String) {
        val context = category.context
        val pref = RadioButtonPreference(context)
        // Named options show the name as title and the unit id as summary, e.g. key "Test A" with
        // id "unit-1"; custom options have a null key, so the id is the title and the summary is
        // null.
        pref.title = key?:unitId
        pref.summary = key?.let { unitId }
        pref.isChecked = AdOverrideSettings.unitIdOverride == unitId
        if (pref.isChecked){
            selectedOverride = pref
        }
        pref.setOnPreferenceClickListener { preference: Preference -> onOverrideSelected(pref, key, unitId, preference) }
        pref.isIconSpaceReserved = false
        category.addPreference(pref)
    }

    private fun onOverrideSelected(pref: RadioButtonPreference, key: String?, unitId: String, p: Preference): Boolean {
        // The previously held option is unchecked by hand because the options are spread over
        // separate categories; for custom ids the stored name becomes null.
        if (selectedOverride != pref) {
            selectedOverride?.isChecked = false
            selectedOverride = pref
        }
        AdOverrideSettings.unitIdOverrideName = key
        AdOverrideSettings.unitIdOverride = unitId
        return true
    }

    private fun onUnsetOverrideClicked(p: Preference): Boolean {
        selectedOverride?.isChecked = false
        AdOverrideSettings.unitIdOverrideName = null
        AdOverrideSettings.unitIdOverride = null
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireContext())
        val unsetOverride = Preference(screen.context)
        unsetOverride.title = "<Un-set override>"
        unsetOverride.summary = "disables the override"
        unsetOverride.setOnPreferenceClickListener { preference: Preference -> onUnsetOverrideClicked(preference) }
        unsetOverride.isIconSpaceReserved = false
        screen.addPreference(unsetOverride)
        val customOverrideCategory = PreferenceCategory(screen.context)
        customOverrideCategory.title = "Custom Overrides"
        customOverrideCategory.isIconSpaceReserved = false
        screen.addPreference(customOverrideCategory)
        addCustomOverrideOptions(customOverrideCategory)
        addOverrideGroup(screen, "Ad Product Overrides", ConfigSettingStore.getConfig().adProductOverrides)
        addOverrideGroup(screen, "Ad Engineering Overrides", ConfigSettingStore.getConfig().adEngineeringOverrides)
        preferenceScreen = screen
    }

}

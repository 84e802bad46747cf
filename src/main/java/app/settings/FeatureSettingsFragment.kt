/*
 * Builds a settings screen of boolean feature flags backed by the preferences file named in
 * onCreatePreferences, and exposes companion readers that other code uses to check those flags
 * through SettingsPrefs. Most flags are plain checkboxes. The custom-feed switch, the custom-feeds
 * tab checkbox and the snap-scrolling checkbox also have change listeners that show a message
 * through Analytics.showMessage and accept the change. The custom-feeds tab option depends on the
 * custom-feeds switch, both on screen and in isShowCustomFeedsInToc. Each reader's default matches
 * the default given to its preference.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.Analytics
import flipboard.service.SettingsPrefs

class FeatureSettingsFragment : PreferenceFragmentCompat() {

    private fun addCustomFeedSettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.title = "Custom feeds"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        category.addPreference(SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_custom_feeds_features"
            title = "Enable Custom Feeds"
            summary = "(switch off to disable all Custom Feed features)"
            setDefaultValue(false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onCustomFeedsToggled(context, this, newValue)
            }
            isIconSpaceReserved = false
        })
        val showCustomFeedsInToc = CheckBoxPreference(context).apply {
            key = "pref_key_show_custom_feeds_in_toc"
            title = "  ►  Show Custom Feeds tab in TOC"
            setDefaultValue(true)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onShowCustomFeedsInTocChanged(context, this, newValue)
            }
            isIconSpaceReserved = false
        }
        category.addPreference(showCustomFeedsInToc)
        // This is set after the checkbox is added and after preferenceScreen is assigned, so the
        // switch key can be found in the attached hierarchy; the checkbox is then disabled while
        // the switch is off.
        showCustomFeedsInToc.dependency = "pref_key_enable_custom_feeds_features"

    }

    private fun onShowCustomFeedsInTocChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
        // Comparing with true makes a null or non-Boolean value count as disabled; returning true
        // accepts and stores the new value.
        val enabled = newValue == true
        Analytics.showMessage(context, "Custom Feeds tab in TOC ${if (enabled) "enabled" else "disabled"}" )
        return true
    }

    private fun onCustomFeedsToggled(context: Context, preference:Preference, newValue: Any?): Boolean {
        val isNowEnabled = newValue == true
        Analytics.showMessage(context, "Custom Feeds ${if (isNowEnabled) "enabled" else "disabled"}" )
        return true
    }

    private fun addLegacySettings(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.title = "Legacy features"
        category.isIconSpaceReserved = false
        screen.addPreference(category)

        category.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_use_legacy_comments_sheet"
            title = "Use legacy Comments Sheet"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
    }

    /**
     * This follows the same pattern as the custom-feed handlers: the message reports the new
     * state, and returning true lets the checkbox save it.
     */
    private fun onSnapScrollingChanged(context: Context, preference:Preference, newValue: Any?): Boolean {
        val isNowEnabled = newValue == true
        Analytics.showMessage(context, "NGL snap-scrolling ${if (isNowEnabled) "enabled" else "disabled"}" )
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must be set before any preference is created or attached, so that their keyed
        // values are read from and written to this file rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_always_allow_rotation"
            title = "Always allow rotation"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_ngl_snap_scrolling"
            title = "Enable NGL snap-scrolling"
            setDefaultValue(false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                onSnapScrollingChanged(context, this, newValue)
            }
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_detail_view_hide_on_scroll"
            title = "Enable Detail View's hide bars on scroll"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_venetia_magazine_info_sheet"
            title = "Enable Venetia Magazine Info Sheet"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_venetia_magazine_subscriptions"
            title = "Enable Venetia Magazine Subscriptions"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_hide_root_topic_info"
            title = "Hide section info of root topic boards"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })
        screen.addPreference(CheckBoxPreference(context).apply {
            key = "pref_key_enable_restricted_personalization"
            title = "Allow personalizing restricted sections"
            setDefaultValue(false)
            isIconSpaceReserved = false
        })

        // The screen is assigned before the custom-feed and legacy sections are added; the
        // dependency set in addCustomFeedSettings relies on that order.
        preferenceScreen = screen

        addCustomFeedSettings(context, screen)
        addLegacySettings(context, screen)
    }

    companion object {

        /**
         * Each reader queries the preferences on every call, with a false default that matches its
         * preference's setDefaultValue, so a flag that was never toggled reads as off.
         */
        fun isAlwaysAllowRotation(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_always_allow_rotation", false)

        fun isCustomFeedsEnabled(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_enable_custom_feeds_features", false)

        fun isDetailViewHideOnScroll(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)

        fun isNglSnapScrolling(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_enable_ngl_snap_scrolling", false)

        fun isVenetiaMagazineInfoSheet(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_enable_venetia_magazine_info_sheet", false)

        /** Whether a magazine's info opens the magazine info sheet (the Labs flag above). */
        fun useMagazineInfoDialog(): Boolean = isVenetiaMagazineInfoSheet()

        fun isVenetiaMagazineSubscriptions(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)

        /**
         * This is true only when custom feeds are enabled and the tab flag is on; because the tab
         * flag defaults to true, enabling custom feeds alone shows the tab until the box is
         * unchecked.
         */
        fun isShowCustomFeedsInToc(): Boolean = isCustomFeedsEnabled() &&
                (SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_show_custom_feeds_in_toc", true))

        fun isLegacyCommentsSheet(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_use_legacy_comments_sheet", false)

        fun hideRootTopicInfo(): Boolean = SettingsPrefs.getSettingsPrefs().getBoolean("pref_key_hide_root_topic_info", false)

        /**
         * This reads the same key as the restricted-personalization checkbox, so unchecking that
         * box makes isEnabled false.
         */
        val personalizationToggle = LabsToggle("pref_key_enable_restricted_personalization")
    }

    /** A Labs flag stored under [key] in the settings preferences. */
    class LabsToggle(private val key: String) {
        /**
         * The value is read anew on each access and defaults to false when the key has never been
         * stored.
         */
        val isEnabled: Boolean
            get() = SettingsPrefs.getSettingsPrefs().getBoolean(key, false)
    }
}

/*
 * Builds a debug screen of ad settings in code: a top "Enable ads" switch, then General, Flint,
 * GAM and Amazon categories, each made dependent on that switch so they are disabled while it is
 * off. Keyed switches and lists persist through the preference framework into the
 * "flipboard_settings" store. Unkeyed entries open dialogs from FlintOverrides or
 * AdOverrideSettings and rewrite their own summary in the dialog's callback. A shared-preferences
 * listener, registered for the fragment's lifetime, refreshes the GAM ad-unit picker summary when
 * its override value changes. The companion holds the last ad report URL, backed by a stored
 * string, and a logging entry point for ad debugging.
 */
package app.settings

import app.ads2.Analytics
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.util.LazyDelegateFactory
import app.util.nullIfBlank
import app.util2.PreferenceDelegates
import app.util2.copyToClipboard
import flipboard.service.AdOverrideSettings
import flipboard.service.ConfigSettingStore
import flipboard.service.FlintOverrides
import flipboard.service.SettingsPrefs
import flipboard.util.FlipLog

class DebugSettingsFragment2 : PreferenceFragmentCompat() {

    /**
     * Registered in onCreate and removed in onDestroy on the SettingsPrefs store. The store keeps
     * only a weak reference to listeners, so this field is what keeps the listener alive while the
     * fragment lives. Only the GAM unit ID override key is handled; every other key falls through
     * the when with no effect.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                // The picker is not persistent, so its summary is pulled from AdOverrideSettings
                // rather than from a stored value. The safe call skips the update when
                // findPreference finds nothing.
                findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.summary = AdOverrideSettings.getOverrideSummary()
            }
        }
    }

    private fun addGeneralCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false

            screen.addPreference(this)

            // The category is attached to the screen before its dependency is set, because the
            // dependency key is resolved through the preference manager's screen. The category
            // must already be attached and the screen already assigned, or the lookup fails.
            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_ad_fetch_toast"
                title = "Enable ad fetch toast"
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also(::addPreference)
            ListPreference(context).apply {
                key = "pref_key_ad_prep_override_flipping"
                title = "Ad Prep Override (Flipping)"
                // SimpleSummaryProvider shows the entry label that matches the stored value. With
                // the default "-1", the summary reads the "(No override, default: N)" label, which
                // is built from the live config when the screen is created.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = title
                entries = arrayOf(
                        "(No override, default: ${ConfigSettingStore.getConfig().adPrep})",
                        "0","1","2","3","4","5","6","7","8","9"
                )
                // Values pair with the entries above by index, so both arrays must keep the same
                // length and order. "-1" means no override, and "0" to "9" are stored as strings,
                // so picking the label "3" stores "3" under this key.
                entryValues = arrayOf("-1","0","1","2","3","4","5","6","7","8","9")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(::addPreference)
            ListPreference(context).apply {
                key = "pref_key_ad_prep_override_ngl"
                title = "Ad Prep Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = title
                entries = arrayOf(
                        "(No override, default: ${ConfigSettingStore.getConfig().adPrepNGL})",
                        "0","1","2","3","4","5","6","7","8","9"
                )
                entryValues = arrayOf("-1","0","1","2","3","4","5","6","7","8","9")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(::addPreference)
            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_flipping"
                title = "Ad Insertion Range Override (Flipping)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = title
                // The default shown is the config value raised to at least 1, so a config range of
                // 0 is displayed as 1. Only the label changes; the stored value stays "-1".
                entries = arrayOf(
                        "(No override, default: ${ConfigSettingStore.getConfig().adInsertionRange.coerceAtLeast(1)})",
                        "1","2","3","4","5"
                )
                // Unlike ad prep, zero is not offered: overrides run from 1 to 5, plus "-1" for
                // none.
                entryValues = arrayOf("-1","1","2","3","4","5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(::addPreference)
            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_ngl"
                title = "Ad Insertion Range Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = title
                entries = arrayOf(
                        "(No override, default: ${ConfigSettingStore.getConfig().adInsertionRangeNGL.coerceAtLeast(1)})",
                        "1","2","3","4","5"
                )
                entryValues = arrayOf("-1","1","2","3","4","5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(::addPreference)
            Preference(context).apply {
                title = "Copy the last ad report's S3 url"
                // The summary is read once when the screen is built, so it shows the URL stored at
                // that moment.
                summary = lastAdReportUrl
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    // A null or blank URL copies nothing. The click still returns true, marking it
                    // handled.
                    lastAdReportUrl?.nullIfBlank()?.let { url ->
                        context.copyToClipboard(url)
                    }
                    true
                }
            }.also(::addPreference)

        }
    }

    private fun addAmazonCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false

            screen.addPreference(this)

            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_amazon_aps_test_mode"
                title = "Enable Amazon ads test mode"
                setDefaultValue(false)
                // Returning true lets the switch store the new value. newValue arrives as Any, so
                // it is compared with true rather than cast.
                setOnPreferenceChangeListener { _, newValue ->
                    Analytics.showMessage(context,"Test mode ${if (newValue == true) "enabled" else "disabled"}")
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
        }
    }

    private fun addFlintCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false

            screen.addPreference(this)

            dependency = "pref_key_enable_ads"

            Preference(context).apply {
                title = "Flint base URL"
                summary = FlintOverrides.getBaseUrl()
                setOnPreferenceClickListener {
                    // The callback re-reads the base URL into this preference's summary, since the
                    // entry has no key and nothing else refreshes it.
                    FlintOverrides.showBaseUrlDialog(context) {
                        summary = FlintOverrides.getBaseUrl()
                        Analytics.showMessage(context,"Flint base URL changed")
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
            Preference(context).apply {
                title = "Ad override"
                summary = getAdOverrideSummary()
                setOnPreferenceClickListener {
                    // Same pattern as the base URL entry: the callback refreshes the summary,
                    // which falls back to "(No override)" when FlintOverrides returns null.
                    FlintOverrides.showAdOverrideDialog(context) {
                        summary = getAdOverrideSummary()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
            Preference(context).apply {
                title = "Order override"
                summary = getOrderOverrideSummary()
                setOnPreferenceClickListener {
                    FlintOverrides.showOrderOverrideDialog(context) {
                        summary = getOrderOverrideSummary()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
            ListPreference(context).apply {
                key = "pref_key_persistent_video_ad_frequency_cap_override"
                title = "Persistent Video Ad Frequency Cap Override"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = title
                // Labels pair by index with the values below, which are in seconds. "0" disables
                // the cap, "30" is thirty seconds and "3600" one hour, while "-1" keeps the config
                // timeout shown in the first label.
                entries = arrayOf(
                    "(No override, default: ${ConfigSettingStore.getConfig().showPersistentVideoTimeoutSeconds}s)",
                    "Disable frequency cap",
                    "30 seconds",
                    "1 minute (60s)", 
                    "5 minutes (300s)",
                    "1 hour (3600s)"
                )
                entryValues = arrayOf("-1","0","30","60","300","3600")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(::addPreference)

        }
    }

    private fun addGamCategory(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false

            screen.addPreference(this)

            dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(context).apply {
                // The stored key uses "dfp" while the title says GAM, so code reading this setting
                // must use the key exactly as written.
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                summary = "(skips requesting ad from Flint)"
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also(::addPreference)
            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                isSingleLineTitle = false
                setDefaultValue(false)
                setOnPreferenceChangeListener { _, newValue ->
                    Analytics.showMessage(context,"GAM debug menu ${if (newValue == true) "enabled" else "disabled"}")
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
            // Keyed but not persistent: the key lets prefsListener find this entry and refresh its
            // summary. Tapping it opens CustomOverridesFragment through the fragment property
            // instead of storing a value.
            Preference(context).apply {
                key = "pref_key_ad_unit_id_override_picker"
                isPersistent = false
                title = "GAM Ad Unit ID Override"
                summary = AdOverrideSettings.getOverrideSummary()
                fragment = CustomOverridesFragment::class.java.name
                isIconSpaceReserved = false
            }.also(::addPreference)
            Preference(context).apply {
                title = "Pre-roll Ad Unit ID Override"
                summary = getPreRollAdUnitSummary()
                setOnPreferenceClickListener {
                    // The dialog callback re-reads prerollUnitIdOverride. Until it runs, the
                    // summary keeps the value read when the screen was built.
                    AdOverrideSettings.showPrerollOverrideDialog(context) {
                        summary = getPreRollAdUnitSummary()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
            Preference(context).apply {
                title = "FLCPM Override"
                summary = getFlcpmOverrideSummary()
                setOnPreferenceClickListener {
                    AdOverrideSettings.showFlcpmOverrideDialog(context) {
                        summary = getFlcpmOverrideSummary()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(::addPreference)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The store name is set before any preference is created, so every keyed entry below
        // persists into "flipboard_settings".
        preferenceManager.sharedPreferencesName = "flipboard_settings"

        val context = requireContext()

        val screen = preferenceManager.createPreferenceScreen(context)
        // Added first and on by default. Every category below names this key as its dependency, so
        // turning the switch off disables all of them.
        SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }.also(screen::addPreference)

        // Assigned before any category is built, because each category's dependency on
        // "pref_key_enable_ads" is resolved through this screen.
        preferenceScreen = screen

        // Categories appear on screen in this call order: General, Flint, GAM, Amazon.
        addGeneralCategory(context, screen)
        addFlintCategory(context, screen)
        addGamCategory(context, screen)
        addAmazonCategory(context, screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered after super.onCreate, which builds the preference screen, so the listener's
        // findPreference can already reach the picker.
        SettingsPrefs.getSettingsPrefs().registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onDestroy() {
        SettingsPrefs.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    companion object {
        /**
         * Created on first access. The delegate reads and writes the "last_ad_report_url" string
         * in the settings store.
         */
        private val lastAdReportUrlCache =
            LazyDelegateFactory.lazyProperty {
                PreferenceDelegates.stringPreference(
                        SettingsPrefs.getSettingsPrefs(),
                        "last_ad_report_url",
                )
            }

        /**
         * Public and mutable, and every read and write goes through the stored-string delegate.
         * The General category reads it for its summary and for its clipboard action.
         */
        var lastAdReportUrl: String? by lastAdReportUrlCache

        /**
         * Each summary helper returns the current override, or the "(No override)" label when it
         * is null.
         */
        private fun getOrderOverrideSummary() = FlintOverrides.getOrderOverride()
                ?: "(No override)"

        private fun getPreRollAdUnitSummary() = AdOverrideSettings.prerollUnitIdOverride
                ?: "(No override)"

        private fun getAdOverrideSummary() = FlintOverrides.getAdOverride() ?: "(No override)"
        private fun getFlcpmOverrideSummary() = AdOverrideSettings.flcpmOverride ?: "(No override)"

        /** The ad debug log (turned on under Debug Logs): ad report uploads write what they sent here. */
        private val adDebugLog by lazy { FlipLog.getOrCreate("ad_debug") }

        /**
         * Exposed as a static method for Java callers. The message is passed as the argument to a
         * fixed "%s" pattern rather than as the pattern itself.
         */
        @JvmStatic
        fun log(message: String) = adDebugLog.info("%s", message)
    }
}

package app.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen

import app.ads2.DayNightThemeManager
import app.ads2.HelpshiftSupport
import app.ads2.IntentLauncher
import app.ads2.LocationHelper
import app.ads2.setTitleResource
import app.util.observeOnComputation

import dialog.AlertDialogBuilder

import flipboard.activities.AboutActivity
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ManageBlockedUsersActivity
import flipboard.activities.MuteActivity
import flipboard.core.R
import flipboard.model.ConfigContentGuide
import flipboard.preference.FLPreferenceCategory
import flipboard.preference.PreferenceWithContextualHelp
import flipboard.service.ConfigSettingStore
import flipboard.service.ContentGuideStore
import flipboard.service.FlipboardApp
import flipboard.service.SettingsPrefs
import flipboard.toolbox.usage.UsageEvent

import kotlin.jvm.internal.Ref

import consent2.PrivacySettings

import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import util.Optional2
/**
 * Table of contents:
 *
 * - preference changes
 * - create the views
 */
class SettingsFragment : PreferenceFragmentCompat() {
    /** preference changes **/
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        onPreferenceKeyChanged(prefs, key)
    }

    private fun addAccountSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(R.string.settings_account_options)
        category.y0(false)
        screen.U0(category)

        val user = FlipboardApp.getInstance().currentUser
        if (user.isAnonymous()) {
            if (!FlipboardApp.getInstance().isRestrictedBuild()) {
                val createAccount = Preference(context)
                createAccount.L0(R.string.fl_account_create_button_title)
                createAccount.I0(R.string.fl_account_signup_subheader)
                createAccount.E0 { preference ->
                    onCreateAccountClicked(preference)
                }
                createAccount.y0(false)
                category.U0(createAccount)

                val logIn = Preference(context)
                logIn.L0(R.string.login_button)
                logIn.I0(R.string.fl_account_login_subheader)
                logIn.E0 { preference ->
                    onLoginClicked(preference)
                }
                logIn.y0(false)
                category.U0(logIn)

                val eraseAndPurge = Preference(context)
                eraseAndPurge.L0(R.string.erase_content_and_settings_row_title)
                eraseAndPurge.E0 { preference ->
                    onEraseDataClicked(context, preference)
                }
                eraseAndPurge.y0(false)
                category.U0(eraseAndPurge)
            }
        } else {
            val account = Preference(context)
            account.L0(R.string.flipboard_account_title)
            account.v0(AccountPreferenceFragment::class.java.name)
            account.y0(false)
            category.U0(account)

            val socialAccounts = Preference(context)
            socialAccounts.L0(R.string.connected_accounts)
            socialAccounts.z0(GenericFragmentActivity.createIntentWithToolbar(context, getString(R.string.connected_accounts), 2, "settings", 1))
            socialAccounts.y0(false)
            category.U0(socialAccounts)
        }
    }

    private fun addNotificationsSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setCollapseMargins(true)
        category.y0(false)
        screen.U0(category)

        if (ConfigSettingStore.getConfig().pushNotificationSettingsGrouped != null &&
                FlipboardApp.getInstance().currentUser.getPushNotificationSettings() != null) {
            val pushNotifications = PreferenceWithContextualHelp(context, "537")
            pushNotifications.L0(R.string.settings_manage_notifications_title)
            pushNotifications.v0(PushNotificationsFragment::class.java.name)
            pushNotifications.y0(false)
            category.U0(pushNotifications)
        }

        val widgets = Preference(context)
        widgets.L0(R.string.widget_settings)
        widgets.v0(WidgetSettingsFragment::class.java.name)
        widgets.y0(false)
        category.U0(widgets)

        if (PrivacySettings.isDoNotSellApplicable() || PrivacySettings.isPrivacySettingsApplicable()) {
            val pushNotifications = Preference(context)
            pushNotifications.L0(
                if (PrivacySettings.isDoNotSellApplicable()) R.string.do_not_sell_my_info
                else R.string.privacy_settings_title)
            pushNotifications.E0 { preference ->
                onPrivacyClicked(preference)
            }
            pushNotifications.y0(false)
            category.U0(pushNotifications)
        }
    }

    private fun addDisplayOptions(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(R.string.settings_display_options)
        category.y0(false)
        screen.U0(category)

        if (!FlipboardApp.getInstance().isRestrictedBuild() && !FlipboardApp.getInstance().isDisplayModeFixed()) {
            val mode = Preference(context)
            mode.A0("pref_key_display_mode")
            mode.G0(false)
            mode.L0(R.string.feed_display_setting_mode)
            mode.I0(ReaderModeFragment.displayMode)
            mode.v0(ReaderModeFragment::class.java.name)
            mode.y0(false)
            category.U0(mode)
        }

        val nglTile = PreferenceWithContextualHelp(context, "1583")
        nglTile.L0(R.string.item_display_mode_setting)
        nglTile.I0(ItemDisplayModeFragment.displayModeSummary)
        nglTile.v0(ItemDisplayModeFragment::class.java.name)
        nglTile.y0(false)
        category.U0(nglTile)

        val theme = Preference(context)
        theme.A0("pref_key_display_theme")
        theme.G0(false)
        theme.L0(R.string.theme_options_title)
        theme.I0(DayNightThemeManager.themeMode.displayNameResId)
        theme.v0(AdModeSettingsFragment::class.java.name)
        theme.y0(false)
        category.U0(theme)

        val fullscreen = CheckBoxPreference(context)
        fullscreen.A0("fullscreen")
        fullscreen.L0(R.string.settings_full_screen)
        fullscreen.r0(false)
        fullscreen.E0 { preference: Preference ->
            onFullscreenClicked(preference)
        }
        fullscreen.y0(false)
        category.U0(fullscreen)
    }

    private fun addContentOptions(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(R.string.content_options)
        category.y0(false)
        screen.U0(category)

        val muteAuthors = Preference(context)
        muteAuthors.L0(R.string.settings_muted_authors_title)
        muteAuthors.J0(getMutedAuthorsSummary())
        muteAuthors.E0 { preference ->
            onMutedAuthorsClicked(context, muteAuthors, preference)
        }
        muteAuthors.y0(false)
        category.U0(muteAuthors)

        val blockedUsers = Preference(context)
        blockedUsers.L0(R.string.blocked_people)
        blockedUsers.z0(Intent(context, ManageBlockedUsersActivity::class.java))
        blockedUsers.y0(false)
        category.U0(blockedUsers)

        if (activity is FlipboardActivity) {
            if (LocationHelper.isLocationAvailable()) {
                val addLocalContent = Preference(context)
                addLocalContent.L0(R.string.settings_add_local_content_title)
                addLocalContent.E0 {
                    LocationHelper.ensureLocation(activity as FlipboardActivity, "settings")
                    false
                }
                addLocalContent.y0(false)
                category.U0(addLocalContent)
            }
        }

        fun updateContentGuideSummary(pref: PreferenceWithContextualHelp) {
            pref.J0(getContentGuideSummary())
        }

        val contentGuide = PreferenceWithContextualHelp(context, "394")
        contentGuide.L0(R.string.settings_content_guide_title)
        contentGuide.v0(EditionSettingsFragment::class.java.name)
        // Refresh the summary once the content guide has been loaded
        ContentGuideStore.fetchContentGuide()
                .observeOnComputation()
                .doOnNext(Consumer<Optional2<ConfigContentGuide>> { updateContentGuideSummary(contentGuide) })
                .subscribe(DisposableObserver())
        contentGuide.y0(false)
        category.U0(contentGuide)
    }

    private fun addAdvancedSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(R.string.settings_advanced_title)
        category.y0(false)
        screen.U0(category)

        val mobileData = Preference(context)
        mobileData.A0("pref_key_reduce_data_usage")
        mobileData.G0(false)
        mobileData.L0(R.string.settings_mobile_data)
        mobileData.I0(MobileDataFragment.status)
        mobileData.v0(MobileDataFragment::class.java.name)
        mobileData.y0(false)
        category.U0(mobileData)

        val contentCache = PreferenceWithContextualHelp(context, "550")
        contentCache.A0("pref_key_content_cache")
        contentCache.G0(false)
        contentCache.L0(R.string.settings_content_cache)
        contentCache.J0(CacheSettingsFragment.delta)
        contentCache.v0(CacheSettingsFragment::class.java.name)
        contentCache.y0(false)
        category.U0(contentCache)
    }

    private fun addAboutSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.L0(R.string.settings_about_title)
        category.y0(false)
        screen.U0(category)

        val helpAndContact = Preference(context)
        helpAndContact.L0(R.string.settings_help_and_contact_us_title)
        helpAndContact.E0 { preference ->
            onHelpClicked(preference)
        }
        helpAndContact.y0(false)
        category.U0(helpAndContact)

        val versionNumber = Preference(context)
        versionNumber.L0(R.string.about_vc_title)
        val appTitle = getString(R.string.flipboard_app_title)
        versionNumber.J0(appTitle + " " + FlipboardApp.getInstance().versionName + ", " + FlipboardApp.getInstance().versionCode)
        versionNumber.z0(Intent(context, AboutActivity::class.java))
        versionNumber.y0(false)
        category.U0(versionNumber)

        val privacyPolicy = Preference(context)
        privacyPolicy.L0(R.string.about_screen_privacy_policy)
        privacyPolicy.E0( { preference ->
            onPrivacyPolicyClicked(context, preference)
        })
        privacyPolicy.y0(false)
        category.U0(privacyPolicy)
    }

    private fun addDebugSection(context: Context, screen: PreferenceScreen) {
        if (!FlipboardApp.getInstance().isInternalBuild()) {
            return
        }
        val label = PreferenceCategory(context)
        label.L0(R.string.settings_header_flipster)
        label.y0(false)
        screen.U0(label)

        if (FlipboardApp.getInstance().isInternalBuild()) {
            val debugTools = Preference(context)
            debugTools.M0("Tools")
            debugTools.v0(InternalToolsFragment::class.java.name)
            debugTools.y0(false)
            label.U0(debugTools)

            val edu = Preference(context)
            edu.M0("Edu & Hints")
            edu.v0(DebugResetFragment::class.java.name)
            edu.y0(false)
            label.U0(edu)
        }

        val ads = Preference(context)
        ads.M0("Ads")
        ads.v0(DebugSettingsFragment2::class.java.name)
        ads.y0(false)
        label.U0(ads)

        if (FlipboardApp.getInstance().isInternalBuild()) {
            val labs = Preference(context)
            labs.M0("Labs")
            labs.v0(FeatureSettingsFragment::class.java.name)
            labs.y0(false)
            label.U0(labs)

            val topics = Preference(context)
            topics.M0("Experiments")
            topics.v0(SearchTopicsOverrideFragment::class.java.name)
            topics.y0(false)
            label.U0(topics)

            val debugLog = Preference(context)
            debugLog.M0("Debug Logs")
            debugLog.v0(FlogSettingsFragment::class.java.name)
            debugLog.y0(false)
            label.U0(debugLog)
        }
    }

    /** create the views **/
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addAccountSection(context, screen)
        addNotificationsSection(context, screen)
        addDisplayOptions(context, screen)
        addContentOptions(context, screen)
        addAdvancedSection(context, screen)
        addAboutSection(context, screen)
        addDebugSection(context, screen)

        setPreferenceScreen(screen)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SettingsPrefs.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
        SettingsPrefs.getUserSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        SettingsPrefs.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        SettingsPrefs.getUserSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)

        super.onDestroy()
    }

    /** Different handlers */

    private fun getContentGuideSummary(): String {
        val edition = ContentGuideStore.getCurrentEdition()
        return edition?.displayName ?: getString(R.string.settings_content_guide_none)
    }

    private fun getMutedAuthorsSummary(): String {
        val authorsMuted = FlipboardApp.getInstance().currentUser.getUserState().state.muteCount
        return when (authorsMuted) {
            0 -> getString(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, authorsMuted)
        }
    }

    private fun onMutedAuthorsClicked(context: Context, muteAuthors: Preference, preference: Preference) : Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        flipboardActivity?.startActivityWithCallback(Intent(context, MuteActivity::class.java), 1338
        ) { requestCode, resultCode, data ->
            muteAuthors.J0(getMutedAuthorsSummary())
        }
        return true
    }

    private fun onFullscreenClicked(preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.updateFullscreen()
        return true
    }

    private fun onPrivacyClicked(preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.let { PrivacySettings.showPrivacySettings(it) }
        return true
    }

    // Listeners
    private fun onCreateAccountClicked(preference: Preference): Boolean {
        launchLogin(false)
        return true
    }

    private fun onLoginClicked(preference: Preference): Boolean {
        launchLogin(true)
        return true
    }

    private fun launchLogin(isLoginMode: Boolean) {
        val activity = activity as? FlipboardActivity ?: return
        AccountLoginActivity.launcher.startForResult(activity, "settings", null, isLoginMode, false, false, false, false,
        /*requestCode = */ 1337) { loginResult ->
            val context = this@SettingsFragment.context

            if (context == null || !loginResult.isSignUpOrLoginCompleted) {
                return@startForResult
            }

            val launchIntent = LaunchActivity.createIntentForSection(context, "settings")
            launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(launchIntent)
        }
    }

    private fun onPreferenceKeyChanged(preferences: SharedPreferences?, key: String?) {
        when (key) {
            "cache_size" -> {
                findPreference<Preference>("pref_key_content_cache")?.J0(CacheSettingsFragment.delta)
            }
            "cache_location" -> {
                findPreference<Preference>("pref_key_content_cache")?.J0(CacheSettingsFragment.delta)
            }
            "pref_key_ngl_toggle" -> {
                findPreference<Preference>("pref_key_display_mode")?.I0(ReaderModeFragment.displayMode)
            }
            "pref_key_day_night_mode" -> {
                findPreference<Preference>("pref_key_display_theme")?.I0(DayNightThemeManager.themeMode.displayNameResId)
            }
            "mobile_data" -> {
                findPreference<Preference>("pref_key_reduce_data_usage")?.I0(MobileDataFragment.status)
            }
        }
    }

    private fun onHelpClicked(preference: Preference): Boolean {
        activity?.let { HelpshiftSupport.showHelpshiftFaqs(it) }
        return true
    }

    private fun onPrivacyPolicyClicked(context: Context, preference: Preference): Boolean {
        val url = ConfigSettingStore.getConfig().getPrivacyPolicyURLString()
        IntentLauncher.openUrl(context, getString(R.string.about_screen_privacy_policy), url, "settings")
        return true
    }

    private fun onEraseDataClicked(context: Context, preference: Preference): Boolean {
        val eraseAndResetEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        eraseAndResetEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
        eraseAndResetEvent.submit(true)


        val eraseTapped = Ref.BooleanRef()
        val builder = AlertDialogBuilder(context)
        builder.setTitleResource(R.string.erase_content_and_settings_prompt_title)
        builder.setMessage(R.string.erase_content_and_settings_prompt_message)
        builder.setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
            eraseTapped.element = true
            val app = FlipboardApp.getInstance()
            app.eraseContentAndSettings(activity)
        }
        builder.setNegativeButton(R.string.cancel_button, null)
        builder.setOnDismissListener { di: DialogInterface? ->
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
            event[UsageEvent.CommonEventData.success] = if (eraseTapped.element) 1 else 0
            event.submit(true)
        }
        builder.show()

        return true
    }

    companion object
}

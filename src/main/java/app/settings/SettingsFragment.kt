/*
 * Builds the main settings screen in code as a series of preference categories, then keeps the
 * rows' summaries current while the screen is alive. onCreatePreferences calls one add*Section
 * method per category in a fixed order, and each method reads build flags, remote config and the
 * current user to decide which rows to add. Rows open sub-fragments, intents or click handlers.
 * Their summaries are refreshed from two sources: a shared-preferences listener that is registered
 * in onCreate and removed in onDestroy, and a content-guide subscription whose disposable is also
 * released in onDestroy.
 */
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
import app.util.observeOnMainThread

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


import consent2.PrivacySettings

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import rx.DisposableObserver
import reactive.Optional
/**
 * Table of contents:
 *
 * - preference changes
 * - create the views
 */
class SettingsFragment : PreferenceFragmentCompat() {
    /** Set by the fragment component (app/di/AppComponent.java) when it injects this screen. */
    @JvmField
    var flipboardManager: flipboard.service.FlipboardManager? = null

    /**
     * Holds the content-guide fetch subscription that addContentOptions starts. onDestroy disposes
     * it so that no summary update reaches a preference after the fragment is gone.
     */
    private var contentGuideDisposable: Disposable? = null

    /** preference changes **/
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        onPreferenceKeyChanged(prefs, key)
    }

    /**
     * Fills the account category according to the current user. Anonymous users get
     * create-account, log-in and erase rows, but only outside restricted builds, so a restricted
     * anonymous user sees a titled but empty category. Signed-in users get an account sub-screen
     * and a connected-accounts screen instead.
     */
    private fun addAccountSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_account_options)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val user = FlipboardApp.getInstance().currentUser
        if (user.isAnonymous()) {
            if (!FlipboardApp.getInstance().isRestrictedBuild()) {
                val createAccount = Preference(context)
                createAccount.setTitle(R.string.fl_account_create_button_title)
                createAccount.setSummary(R.string.fl_account_signup_subheader)
                // Each click handler below returns true, which marks the click as consumed, so no
                // fragment or intent navigation follows the handler.
                createAccount.setOnPreferenceClickListener { preference ->
                    onCreateAccountClicked(preference)
                }
                createAccount.setIconSpaceReserved(false)
                category.addPreference(createAccount)

                val logIn = Preference(context)
                logIn.setTitle(R.string.login_button)
                logIn.setSummary(R.string.fl_account_login_subheader)
                logIn.setOnPreferenceClickListener { preference ->
                    onLoginClicked(preference)
                }
                logIn.setIconSpaceReserved(false)
                category.addPreference(logIn)

                val eraseAndPurge = Preference(context)
                eraseAndPurge.setTitle(R.string.erase_content_and_settings_row_title)
                eraseAndPurge.setOnPreferenceClickListener { preference ->
                    onEraseDataClicked(context, preference)
                }
                eraseAndPurge.setIconSpaceReserved(false)
                category.addPreference(eraseAndPurge)
            }
        } else {
            val account = Preference(context)
            account.setTitle(R.string.flipboard_account_title)
            // Tapping the row opens AccountPreferenceFragment through the preference fragment
            // mechanism; no click handler is involved.
            account.setFragment(AccountPreferenceFragment::class.java.name)
            account.setIconSpaceReserved(false)
            category.addPreference(account)

            val socialAccounts = Preference(context)
            socialAccounts.setTitle(R.string.connected_accounts)
            // The row carries a prebuilt intent to a toolbar-wrapped fragment activity titled with
            // the same connected-accounts string.
            socialAccounts.setIntent(GenericFragmentActivity.createIntentWithToolbar(context, getString(R.string.connected_accounts), 2, "settings", 1))
            socialAccounts.setIconSpaceReserved(false)
            category.addPreference(socialAccounts)
        }
    }

    /**
     * Adds an untitled category with collapsed margins. The widget row always appears, while the
     * push-notification and privacy rows are conditional.
     */
    private fun addNotificationsSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context)
        category.setCollapseMargins(true)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // The push-notification row needs both the grouped notification settings from remote
        // config and the user's own push settings; if either is null, the row is left out.
        if (ConfigSettingStore.getConfig().pushNotificationSettingsGrouped != null &&
                FlipboardApp.getInstance().currentUser.getPushNotificationSettings() != null) {
            val pushNotifications = PreferenceWithContextualHelp(context, "537")
            pushNotifications.setTitle(R.string.settings_manage_notifications_title)
            pushNotifications.setFragment(PushNotificationsFragment::class.java.name)
            pushNotifications.setIconSpaceReserved(false)
            category.addPreference(pushNotifications)
        }

        val widgets = Preference(context)
        widgets.setTitle(R.string.widget_settings)
        widgets.setFragment(WidgetSettingsFragment::class.java.name)
        widgets.setIconSpaceReserved(false)
        category.addPreference(widgets)

        // Shows one privacy row when either privacy regime applies. The do-not-sell title takes
        // precedence, so when both apply, the row reads as do-not-sell.
        if (PrivacySettings.isDoNotSellApplicable() || PrivacySettings.isPrivacySettingsApplicable()) {
            val pushNotifications = Preference(context)
            pushNotifications.setTitle(
                if (PrivacySettings.isDoNotSellApplicable()) R.string.do_not_sell_my_info
                else R.string.privacy_settings_title)
            pushNotifications.setOnPreferenceClickListener { preference ->
                onPrivacyClicked(preference)
            }
            pushNotifications.setIconSpaceReserved(false)
            category.addPreference(pushNotifications)
        }
    }

    /**
     * Adds display rows. The mode, theme and fullscreen rows have keys, so onPreferenceKeyChanged
     * can find them and refresh their summaries.
     */
    private fun addDisplayOptions(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_display_options)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // The reading-mode row is hidden in restricted builds and when the display mode is fixed.
        // In those cases, findPreference for its key returns null, and the listener's safe call
        // skips it.
        if (!FlipboardApp.getInstance().isRestrictedBuild() && !FlipboardApp.getInstance().isDisplayModeFixed()) {
            val mode = Preference(context)
            mode.setKey("pref_key_display_mode")
            // Not persistent: the key exists only for lookups, and the row stores no value of its
            // own.
            mode.setPersistent(false)
            mode.setTitle(R.string.feed_display_setting_mode)
            mode.setSummary(ReaderModeFragment.getCurrentModeNameResId())
            mode.setFragment(ReaderModeFragment::class.java.name)
            mode.setIconSpaceReserved(false)
            category.addPreference(mode)
        }

        val nglTile = PreferenceWithContextualHelp(context, "1583")
        nglTile.setTitle(R.string.item_display_mode_setting)
        // Set once when the screen is built; no listener entry below refreshes this summary.
        nglTile.setSummary(ItemDisplayModeFragment.displayModeSummary)
        nglTile.setFragment(ItemDisplayModeFragment::class.java.name)
        nglTile.setIconSpaceReserved(false)
        category.addPreference(nglTile)

        val theme = Preference(context)
        theme.setKey("pref_key_display_theme")
        theme.setPersistent(false)
        theme.setTitle(R.string.theme_options_title)
        theme.setSummary(DayNightThemeManager.getThemeMode().displayNameResId)
        theme.setFragment(AdModeSettingsFragment::class.java.name)
        theme.setIconSpaceReserved(false)
        category.addPreference(theme)

        // A persistent checkbox, so its on/off value is saved under its key in the store named in
        // onCreatePreferences, starting from false.
        val fullscreen = CheckBoxPreference(context)
        fullscreen.setKey("fullscreen")
        fullscreen.setTitle(R.string.settings_full_screen)
        fullscreen.setDefaultValue(false)
        // The checkbox toggles and saves its value before this listener runs, so updateFullscreen
        // sees the new setting.
        fullscreen.setOnPreferenceClickListener { preference: Preference ->
            onFullscreenClicked(preference)
        }
        fullscreen.setIconSpaceReserved(false)
        category.addPreference(fullscreen)
    }

    /**
     * Adds content rows. Two of them need the host to be a FlipboardActivity: the local-content
     * row is added only in that case, and the muted-authors click does nothing without one.
     */
    private fun addContentOptions(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.content_options)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val muteAuthors = Preference(context)
        muteAuthors.setTitle(R.string.settings_muted_authors_title)
        // The count shown here is read once now, and again when MuteActivity returns.
        muteAuthors.setSummary(getMutedAuthorsSummary())
        muteAuthors.setOnPreferenceClickListener { preference ->
            onMutedAuthorsClicked(context, muteAuthors, preference)
        }
        muteAuthors.setIconSpaceReserved(false)
        category.addPreference(muteAuthors)

        val blockedUsers = Preference(context)
        blockedUsers.setTitle(R.string.blocked_people)
        blockedUsers.setIntent(Intent(context, ManageBlockedUsersActivity::class.java))
        blockedUsers.setIconSpaceReserved(false)
        category.addPreference(blockedUsers)

        // The local-content row is added only when the host activity has the required type and
        // LocationHelper reports location as available.
        if (activity is FlipboardActivity) {
            if (LocationHelper.isLocationAvailable()) {
                val addLocalContent = Preference(context)
                addLocalContent.setTitle(R.string.settings_add_local_content_title)
                addLocalContent.setOnPreferenceClickListener {
                    LocationHelper.ensureLocation(activity as FlipboardActivity, "settings")
                    // Returning false lets the normal click handling continue. That has no effect
                    // here, because the row has neither a fragment nor an intent.
                    false
                }
                addLocalContent.setIconSpaceReserved(false)
                category.addPreference(addLocalContent)
            }
        }

        fun updateContentGuideSummary(pref: PreferenceWithContextualHelp) {
            pref.setSummary(getContentGuideSummary())
        }

        // The summary starts empty. Each emission of the content-guide fetch, delivered on the
        // main thread, sets it from ContentGuideStore.currentEdition rather than from the emitted
        // Optional. An empty Optional therefore still shows the stored edition name, or the "none"
        // text.
        val contentGuide = PreferenceWithContextualHelp(context, "394")
        contentGuide.setTitle(R.string.settings_content_guide_title)
        contentGuide.setFragment(EditionSettingsFragment::class.java.name)
        // Refresh the summary once the content guide has been loaded
        ContentGuideStore.fetchContentGuide()
                .observeOnMainThread()
                .doOnNext(Consumer<Optional<ConfigContentGuide>> { updateContentGuideSummary(contentGuide) })
                .doOnSubscribe { contentGuideDisposable = it }
                .subscribe(DisposableObserver())
        contentGuide.setIconSpaceReserved(false)
        category.addPreference(contentGuide)
    }

    /**
     * Both rows are non-persistent keyed rows. Their summaries are refreshed by
     * onPreferenceKeyChanged when the underlying settings change.
     */
    private fun addAdvancedSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_advanced_title)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        val mobileData = Preference(context)
        mobileData.setKey("pref_key_reduce_data_usage")
        mobileData.setPersistent(false)
        mobileData.setTitle(R.string.settings_mobile_data)
        mobileData.setSummary(MobileDataFragment.getCurrentOptionNameResId())
        mobileData.setFragment(MobileDataFragment::class.java.name)
        mobileData.setIconSpaceReserved(false)
        category.addPreference(mobileData)

        // The summary depends on two settings, cache_size and cache_location; a change to either
        // one rebuilds it.
        val contentCache = PreferenceWithContextualHelp(context, "550")
        contentCache.setKey("pref_key_content_cache")
        contentCache.setPersistent(false)
        contentCache.setTitle(R.string.settings_content_cache)
        contentCache.setSummary(CacheSettingsFragment.getSummary())
        contentCache.setFragment(CacheSettingsFragment::class.java.name)
        contentCache.setIconSpaceReserved(false)
        category.addPreference(contentCache)
    }

    private fun addAboutSection(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context)
        category.setTitle(R.string.settings_about_title)
        category.setIconSpaceReserved(false)
        screen.addPreference(category)

        // Opens the help FAQ only while an activity is attached, and otherwise does nothing.
        val helpAndContact = Preference(context)
        helpAndContact.setTitle(R.string.settings_help_and_contact_us_title)
        helpAndContact.setOnPreferenceClickListener { preference ->
            onHelpClicked(preference)
        }
        helpAndContact.setIconSpaceReserved(false)
        category.addPreference(helpAndContact)

        val versionNumber = Preference(context)
        versionNumber.setTitle(R.string.about_vc_title)
        val appTitle = getString(R.string.flipboard_app_title)
        // The summary reads as the app title, a space, the version name, a comma and space, then
        // the version code.
        versionNumber.setSummary(appTitle + " " + FlipboardApp.getInstance().versionName + ", " + FlipboardApp.getInstance().versionCode)
        versionNumber.setIntent(Intent(context, AboutActivity::class.java))
        versionNumber.setIconSpaceReserved(false)
        category.addPreference(versionNumber)

        // The privacy-policy URL comes from remote config and is opened with the same string used
        // for the row title.
        val privacyPolicy = Preference(context)
        privacyPolicy.setTitle(R.string.about_screen_privacy_policy)
        privacyPolicy.setOnPreferenceClickListener( { preference ->
            onPrivacyPolicyClicked(context, preference)
        })
        privacyPolicy.setIconSpaceReserved(false)
        category.addPreference(privacyPolicy)
    }

    /**
     * Returns at once on non-internal builds, so none of these rows or their category exist
     * elsewhere.
     */
    private fun addDebugSection(context: Context, screen: PreferenceScreen) {
        if (!FlipboardApp.getInstance().isInternalBuild()) {
            return
        }
        val label = PreferenceCategory(context)
        label.setTitle(R.string.settings_header_flipster)
        label.setIconSpaceReserved(false)
        screen.addPreference(label)

        if (FlipboardApp.getInstance().isInternalBuild()) {
            val debugTools = Preference(context)
            debugTools.setTitle("Tools")
            debugTools.setFragment(InternalToolsFragment::class.java.name)
            debugTools.setIconSpaceReserved(false)
            label.addPreference(debugTools)

            val edu = Preference(context)
            edu.setTitle("Edu & Hints")
            edu.setFragment(DebugResetFragment::class.java.name)
            edu.setIconSpaceReserved(false)
            label.addPreference(edu)
        }

        // Added whenever the method gets past the early return above.
        val ads = Preference(context)
        ads.setTitle("Ads")
        ads.setFragment(DebugSettingsFragment2::class.java.name)
        ads.setIconSpaceReserved(false)
        label.addPreference(ads)

        if (FlipboardApp.getInstance().isInternalBuild()) {
            val labs = Preference(context)
            labs.setTitle("Labs")
            labs.setFragment(FeatureSettingsFragment::class.java.name)
            labs.setIconSpaceReserved(false)
            label.addPreference(labs)

            val topics = Preference(context)
            topics.setTitle("Experiments")
            topics.setFragment(SearchTopicsOverrideFragment::class.java.name)
            topics.setIconSpaceReserved(false)
            label.addPreference(topics)

            val debugLog = Preference(context)
            debugLog.setTitle("Debug Logs")
            debugLog.setFragment(FlogSettingsFragment::class.java.name)
            debugLog.setIconSpaceReserved(false)
            label.addPreference(debugLog)
        }
    }

    /** create the views **/
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is attached, so persistent rows such as the fullscreen
        // checkbox read and write this named store rather than the default one.
        preferenceManager.setSharedPreferencesName("flipboard_settings")

        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // The call order sets the on-screen category order: account, notifications, display,
        // content, advanced, about, and then the internal-only tools.
        addAccountSection(context, screen)
        addNotificationsSection(context, screen)
        addDisplayOptions(context, screen)
        addContentOptions(context, screen)
        addAdvancedSection(context, screen)
        addAboutSection(context, screen)
        addDebugSection(context, screen)

        // The screen is built completely before it is installed, so every row is present when the
        // list first renders.
        setPreferenceScreen(screen)
    }

    /**
     * super.onCreate runs onCreatePreferences, so the keyed rows already exist by the time the
     * listener can fire.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both the app settings store and the per-user settings store feed the same listener,
        // because the keys in onPreferenceKeyChanged may come from either one.
        SettingsPrefs.getSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
        SettingsPrefs.getUserSettingsPrefs().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // The subscription is disposed and the listeners are removed before super.onDestroy, so no
        // callback touches preferences during teardown.
        contentGuideDisposable?.dispose()
        contentGuideDisposable = null
        SettingsPrefs.getSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        SettingsPrefs.getUserSettingsPrefs().unregisterOnSharedPreferenceChangeListener(preferenceListener)

        super.onDestroy()
    }

    /** Different handlers */

    private fun getContentGuideSummary(): String {
        // Falls back to the "none" string when no edition is current.
        val edition = ContentGuideStore.currentEdition
        return edition?.displayName ?: getString(R.string.settings_content_guide_none)
    }

    private fun getMutedAuthorsSummary(): String {
        val authorsMuted = FlipboardApp.getInstance().currentUser.getUserState().state.muteCount
        // A count of 0 gives the "none" text, and 1 gives the singular format. Any other count
        // uses the plural format, so 5 yields the plural string filled with 5.
        return when (authorsMuted) {
            0 -> getString(R.string.settings_muted_authors_none)
            1 -> getString(R.string.settings_muted_authors_singular_format, 1)
            else -> getString(R.string.settings_muted_authors_plural_format, authorsMuted)
        }
    }

    private fun onMutedAuthorsClicked(context: Context, muteAuthors: Preference, preference: Preference) : Boolean {
        val flipboardActivity = activity as? FlipboardActivity
        // The callback ignores the request and result codes and always recounts, so the summary
        // also updates after a cancel. Without a FlipboardActivity host, nothing launches.
        flipboardActivity?.startActivityWithCallback(Intent(context, MuteActivity::class.java), 1338
        ) { requestCode, resultCode, data ->
            muteAuthors.setSummary(getMutedAuthorsSummary())
        }
        return true
    }

    private fun onFullscreenClicked(preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.updateFullscreen()
        return true
    }

    /**
     * Shows the privacy settings only when the host is a FlipboardActivity.
     */
    private fun onPrivacyClicked(preference: Preference): Boolean {
        (activity as? FlipboardActivity)?.let { PrivacySettings.showPrivacySettings(it) }
        return true
    }

    // Listeners
    private fun onCreateAccountClicked(preference: Preference): Boolean {
        // Create-account opens the login flow with login mode off, while the log-in row below
        // passes true.
        launchLogin(false)
        return true
    }

    private fun onLoginClicked(preference: Preference): Boolean {
        launchLogin(true)
        return true
    }

    private fun launchLogin(isLoginMode: Boolean) {
        // Without a FlipboardActivity host, no login flow starts.
        val activity = activity as? FlipboardActivity ?: return
        AccountLoginActivity.launcher.startForResult(activity, "settings", null, isLoginMode, false, false, false, false,
        /*requestCode = */ 1337) { loginResult ->
            val context = this@SettingsFragment.context

            // When the result arrives, the fragment may be detached (null context), or the user
            // may have backed out. In either case, nothing happens.
            if (context == null || !loginResult.isSignUpOrLoginCompleted) {
                return@startForResult
            }

            val launchIntent = LaunchActivity.createIntentForSection(context, "settings")
            // CLEAR_TASK with NEW_TASK replaces the whole task, including this settings screen,
            // with a fresh launch into the settings section.
            launchIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(launchIntent)
        }
    }

    private fun onPreferenceKeyChanged(preferences: SharedPreferences?, key: String?) {
        // Maps each changed setting key to the row whose summary depends on it. Keys not listed
        // are ignored, and a row missing from this build is skipped by the safe call.
        when (key) {
            "cache_size" -> {
                findPreference<Preference>("pref_key_content_cache")?.setSummary(CacheSettingsFragment.getSummary())
            }
            "cache_location" -> {
                findPreference<Preference>("pref_key_content_cache")?.setSummary(CacheSettingsFragment.getSummary())
            }
            "pref_key_ngl_toggle" -> {
                // A change to the reading-mode toggle refreshes the mode row's summary from
                // ReaderModeFragment.
                findPreference<Preference>("pref_key_display_mode")?.setSummary(ReaderModeFragment.getCurrentModeNameResId())
            }
            "pref_key_day_night_mode" -> {
                findPreference<Preference>("pref_key_display_theme")?.setSummary(DayNightThemeManager.getThemeMode().displayNameResId)
            }
            "mobile_data" -> {
                findPreference<Preference>("pref_key_reduce_data_usage")?.setSummary(MobileDataFragment.getCurrentOptionNameResId())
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
        // Logs an alert-enter event as soon as the row is tapped, before the dialog appears.
        val eraseAndResetEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
        eraseAndResetEvent[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
        eraseAndResetEvent.submit(true)


        // Shared between the accept handler and the dismiss handler, so the exit event can tell an
        // erase apart from a cancel or back press.
        var eraseTapped = false
        val builder = AlertDialogBuilder(context)
        builder.setTitleResource(R.string.erase_content_and_settings_prompt_title)
        builder.setMessage(R.string.erase_content_and_settings_prompt_message)
        builder.setPositiveButton(R.string.erase_content_and_settings_prompt_accept) { _, _ ->
            eraseTapped = true
            val app = FlipboardApp.getInstance()
            // Erasing goes through the app object with the current activity, which may be null if
            // the fragment has detached.
            app.eraseContentAndSettings(activity)
        }
        builder.setNegativeButton(R.string.cancel_button, null)
        // Every close of the dialog logs an exit event. Success is 1 only if accept was tapped
        // first; cancel, back or an outside tap log 0.
        builder.setOnDismissListener { dialog: DialogInterface? ->
            val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
            event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.reset_data_and_settings
            event[UsageEvent.CommonEventData.success] = if (eraseTapped) 1 else 0
            event.submit(true)
        }
        builder.show()

        return true
    }

    companion object
}

/*
 * Builds an in-app debug settings screen entirely in code, as Server, Localization, General,
 * Feeds, Push Notifications and Consent categories in that order. Each row's click or change
 * listener hands off to a private helper in the companion object. Helpers either show a picker or
 * dialog, feed a fabricated notification to NotificationHelper, clear data, or start a section
 * load. The companion also exposes getters that read the consent, staging and tracing overrides
 * from SettingsPrefs, using the same key strings the rows are created with. Section loading runs
 * on the fragment's own coroutine scope, which lives until onDestroy cancels its job.
 */
package app.settings

import app.ads2.Analytics
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import app.ads2.setTitleUpperCase
import app.di.LocaleManager
import app.notify.NotificationHelper
import consent2.PrivacySettings
import dialog.AlertDialogBuilder
import flipboard.activities.GenericFragmentActivity
import flipboard.core.R
import flipboard.gui.section.PageGroupFactory
import flipboard.gui.section.SectionLauncher
import flipboard.model.NotificationMessage
import flipboard.service.BaseUrlSettings
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardApp
import flipboard.service.SettingsPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dialogs.ProgressDialog

class InternalToolsFragment : PreferenceFragmentCompat() {

    /**
     * Parent job of every coroutine launched from this fragment. As a SupervisorJob, one failed
     * child does not cancel the others or the scope itself. onDestroy cancels it, which stops any
     * section load still running.
     */
    private val job = SupervisorJob()
    /**
     * Defaults to the main thread; openJiraSection overrides this with Dispatchers.IO for its
     * launch.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Holds the listener helpers and the override getters. Code outside the fragment can call the
     * getters without a fragment instance.
     */
    companion object DebugFlags {

        // Each ordinal, written as a string, is the value the consent ListPreferences store: "0",
        // "1" and "2". The getters parse that string back and compare it with ordinals, so
        // reordering these constants changes what already-saved values mean.
        private enum class ConsentOverride(val displayName: String) {
            NO_OVERRIDE("(No override)"),
            FORCE_ENABLE("Force enable"),
            FORCE_DISABLE("Force disable"),
        }

        // Opens the template picker and returns true to mark the click as handled. At its only
        // call site, pref and preference are the same Feeds row: pref is passed as this and
        // preference is the clicked preference. The row handed to SummaryUpdater is therefore the
        // one that was tapped.
        private fun onForceSectionTemplateClicked(
            context: Context,
            pref: Preference,
            preference: Preference
        ): Boolean {
            PageGroupFactory.showTemplatePicker(
                context,
                SummaryUpdater(pref)
            )
            return true
        }

        // Runs before the new value is saved, so the stored string is still the old choice. The
        // message shows only when the pick differs: choosing Tablet while Tablet is stored shows
        // nothing. Returning true lets the preference save the new value.
        private fun onAppModeChanged(context: Context, preference: Preference, newValue: Any?): Boolean {
            if (newValue != SettingsPrefs.settingsPrefs.getString("pref_app_mode_override", null)) {
                Analytics.showMessage(context, "Application Mode Changed")
            }
            return true
        }

        // The exception leaves the click listener uncaught, so this never returns and the process
        // goes down.
        private fun throwTestCrash(preference: Preference): Boolean {
            throw RuntimeException("Test crash")
        }

        // Shows the message on every toggle, whichever way it goes, and returns true so the switch
        // state is saved.
        private fun onShowLocalTopicsChanged(
            context: Context,
            preference: Preference,
            newValue: Any?
        ): Boolean {
            Analytics.showMessage(context, "Should show local topics dialog changed")
            return true
        }

        // Pre-fills the field with the last number saved by openJiraSection, or empty on first
        // use. Open and "Open in HomeCarousel" both pass the trimmed text to openJiraSection and
        // differ only in the carousel flag. Cancel has no listener, so it only closes the dialog.
        private fun showJiraNumberDialog(context: Context, fragment: InternalToolsFragment, preference: Preference): Boolean {
            val prefs = SettingsPrefs.settingsPrefs
            val jiraNumberInput = prefs.getString("pref_default_jira_number", "")
            val dialogView = View.inflate(context, R.layout.dialog_edit_text, null)
            val inputEt = dialogView.findViewById<EditText>(R.id.dialog_edit_text_input).apply {
                // Restricts the on-screen keyboard to digits. Even so, the text may be empty when
                // a button is pressed.
                inputType = InputType.TYPE_CLASS_NUMBER
                setText(jiraNumberInput)
            }
            val dialog = AlertDialogBuilder(context)
                .setTitleUpperCase("Enter Jira number")
                .setView(dialogView)
                .setPositiveButton("Open") { _, _ ->
                    fragment.openJiraSection(inputEt.text.toString().trim(), false)
                }
                .setNeutralButton("Open in HomeCarousel") { _: DialogInterface, _: Int ->
                    fragment.openJiraSection(inputEt.text.toString().trim(), true)
                }
                .setNegativeButton(R.string.cancel_button, null)
                .create()

            // Set before show() so the keyboard comes up together with the dialog instead of
            // waiting for a tap on the field.
            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()
            // Done after show() so the field is in a visible window. With all text selected,
            // typing replaces the pre-filled number.
            inputEt.requestFocus()
            inputEt.selectAll()
            return true
        }

        // Shows the override when one is set. Otherwise it shows the default plus a suffix, so a
        // default of en_US with no override reads "en_US (following system locale)". Used only for
        // the Locale Override summary when the screen is built.
        internal fun currentLocaleLabel(): String =
            LocaleManager.currentLocaleOverride
                ?: (LocaleManager.defaultLocale + " (following system locale)")

        // Captures the effective locale before the picker opens and hands it to
        // LocaleSummaryUpdater along with the row and context.
        private fun onLocaleClicked(
            context: Context,
            pref: Preference,
            preference: Preference
        ): Boolean {
            val currentLocale = LocaleManager.effectiveLocale
            LocaleManager.showLocalePicker(
                context,
                LocaleSummaryUpdater(pref, currentLocale, context)
            )
            return true
        }

        // Builds an addedPost notification for the signed-in user from a made-up actor and
        // magazine. It passes the message to NotificationHelper.onMessageReceived as if it had
        // arrived by push. Like the other mock senders, it reads the current user's uid, so a
        // signed-in user object must exist.
        private fun sendMockAddedPost(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Somebody flipped a story into Some Magazine: Story Title"
                    group = NotificationMessage.Group().apply {
                        type = "addedPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.addedpost"
                }
            )
            return true
        }

        // Same shape as the addedPost mock, but with type commentedYourPost, its own usage event
        // type and an actionURL pointing at the notifications conversations tab.
        private fun sendMockCommentedYourPost(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Somebody commented on your flip in Some Magazine"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedYourPost"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedyourpost"
                }
            )
            return true
        }

        // Same as the commentedYourPost mock except for the alert text, the group type
        // commentedPostYouCommented and the usage event type.
        private fun sendMockCommentedPostYouCommented(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Somebody also commented on your flip in Some Magazine"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "commentedPostYouCommented"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.commentedpostyoucommented"
                }
            )
            return true
        }

        // Unlike the social mocks, this sets no group. It carries a title, a small image and an
        // actionURL that opens a section, and reuses the addedpost usage event type.
        private fun sendMockStory(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    title = "Ukraine Crisis"
                    alert = "Russia's currency fell about 30% as its economy is pummeled by Western sanctions and some Russians lined up at banks to withdraw money."
                    smallImage = "https://images.newsreader.example/sample_small.jpeg"
                    actionURL = "flipboard://showSection/resolve%2Fflipboard%2Furl%252Fhttps%253A%252F%252Fapnews.com%252Farticle%252Frussia-ukraine-business-europe-japan-9fbeb1c66c523f4018abb8ebc6580839?back=flipboard%2Fcurator%252Fmagazine%252FGdry_f_STwWsl-LOSlGi3g%253Am%253A43591897"
                    usage_event_type = "fl.soc.addedpost"
                }
            )
            return true
        }

        // Its group has only an actor and no magazine, so it exercises the path where a
        // notification names no magazine.
        private fun sendMockMeldetorMention(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Somebody mentioned you in a post"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "meldetorMention"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubmention"
                }
            )
            return true
        }

        // Like the meldetorMention mock but with a magazine attached. The alert names a different
        // magazine than magazineText does.
        private fun sendMockMeldetorDirectReply(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Someone replied to your story in \"Test Magazine.\""
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "meldetorDirectReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                        magazine = NotificationMessage.Group.Magazine().apply {
                            magazineId = "fakeMagazineId:m:0"
                            magazineText = "Some Magazine"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubdirectreply"
                }
            )
            return true
        }

        // Like the meldetorMention mock, its group has an actor and no magazine, but with type
        // meldetorThreadReply.
        private fun sendMockMeldetorThreadReply(context: Context, preference: Preference): Boolean {
            NotificationHelper.onMessageReceived(
                context,
                NotificationMessage().apply {
                    uid = FlipboardApp.instance().getCurrentUser().uid
                    alert = "Somebody replied in a thread to your story"
                    actionURL = "flipboard://showNotifications?tab=conversations"
                    group = NotificationMessage.Group().apply {
                        type = "meldetorThreadReply"
                        actor = NotificationMessage.Group.Actor().apply {
                            uid = 0
                            name = "Somebody"
                            image = "https://cdn.newsreader.example/uploads/avatar/sample.jpeg"
                        }
                    }
                    usage_event_type = "fl.soc.activitypubthreadreply"
                }
            )
            return true
        }

        // Opens the base URL override dialog. FlapBaseUrlSummaryUpdater receives the row, which
        // was created with the current baseUrl as its summary.
        private fun onFlapBaseUrlClicked(
            context: Context,
            pref: Preference,
            preference: Preference
        ): Boolean {
            BaseUrlSettings.showBaseUrlOverrideDialog(
                context,
                FlapBaseUrlSummaryUpdater(pref, context)
            )
            return true
        }

        // Starts the generic fragment host activity through the fragment, not the context, so the
        // launch goes through the fragment's own startActivity.
        private fun openRequestLogs(fragment: InternalToolsFragment, context: Context, preference: Preference): Boolean {
            fragment.startActivity(GenericFragmentActivity.createIntent(context, "Request Logs", 3, "settings"))
            return true
        }

        // Clears all stored privacy data first, then shows the confirmation, so the message
        // appears only after clearAllData returns without throwing.
        private fun clearConsentData(context: Context, preference: Preference): Boolean {
            PrivacySettings.clearAllData(context)
            Analytics.showMessage(context, "Consent data cleared")
            return true
        }

        // Reads the checkbox from the Consent category. It stays false until the box has been
        // checked once, since nothing is stored before that.
        fun isStagingConsentEnabled() : Boolean {
            val prefs = SettingsPrefs.settingsPrefs
            return prefs.getBoolean("pref_key_use_consent_staging_environment", false)
        }

        // An unset key counts as "0", the no-override case, and falls through to the inverse of
        // the remote config flag. For example, "1" forces true and "2" forces false whatever the
        // config says. toInt throws on any stored text that is not a number.
        fun isCcpaConsentEnabled() : Boolean {
            val prefs = SettingsPrefs.settingsPrefs
            val override = (prefs.getString("pref_key_override_enable_ccpa_consent", null) ?: "0").toInt()
            return if (override == ConsentOverride.FORCE_ENABLE.ordinal) {
                true
            } else if (override == ConsentOverride.FORCE_DISABLE.ordinal) {
                false
            } else {
                !ConfigSettingStore.config.disableConsentCCPA
            }
        }

        // Same rule as the CCPA getter, using the GDPR key and disableConsentGDPR.
        fun isGdprConsentEnabled() : Boolean {
            val prefs = SettingsPrefs.settingsPrefs
            val override = (prefs.getString("pref_key_override_enable_gdpr_consent", null) ?: "0").toInt()
            return if (override == ConsentOverride.FORCE_ENABLE.ordinal) {
                true
            } else if (override == ConsentOverride.FORCE_DISABLE.ordinal) {
                false
            } else {
                !ConfigSettingStore.config.disableConsentGDPR
            }
        }

        // Reads the Server category switch. False until it has been turned on, matching that
        // switch's default.
        fun isServerTracingEnabled() : Boolean {
            val prefs = SettingsPrefs.settingsPrefs
            return prefs.getBoolean("force_enable_server_tracing", false)
        }

        /** The API client's name for [isServerTracingEnabled]. */
        fun isDebugTracingEnabled(): Boolean = isServerTracingEnabled()
    }

    /**
     * The category is added to the screen before its rows. Each row is then attached to the
     * screen's preference manager as it is added, so keyed rows load and save their values.
     */
    private fun addDebugPreferences(context: Context, preferenceScreen: PreferenceScreen) {

        PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)

            val appModePref = ListPreference(context).apply {
                key = "pref_app_mode_override"
                title = "Application Mode Override"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = "Application Mode Override"

                // Reuses the labels as stored values, so the saved setting is the label text
                // itself, such as "Phone". That is also the form onAppModeChanged compares
                // against.
                entries = arrayOf("(Auto-detect)", "Phone", "Tablet")
                entryValues = entries

                // Must equal one of the entry values to appear as selected; here it is the
                // auto-detect label.
                setDefaultValue("(Auto-detect)")

                setOnPreferenceChangeListener { preference, newValue ->
                    onAppModeChanged(context, preference, newValue)
                }
                isIconSpaceReserved = false
            }
            addPreference(appModePref)

            val crashPref = Preference(context).apply {
                title = "Test crash"
                summary = "Throws an exception, crashing the app"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    throwTestCrash(preference)
                }
                isIconSpaceReserved = false
            }
            addPreference(crashPref)

            val showLocationPref = SwitchPreferenceCompat(context).apply {
                key = "pref_key_should_show_location_dialog"
                title = "Show local topics dialog"
                summary = "on cold app launch"
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    onShowLocalTopicsChanged(context, preference, newValue)
                }
                isIconSpaceReserved = false
            }
            addPreference(showLocationPref)

            Preference(context).apply {
                title = "Dialog Viewer"
                // Setting fragment makes a click ask the host activity to show DialogTestFragment
                // rather than run a click listener.
                fragment = DialogTestFragment::class.java.name
                isIconSpaceReserved = false
            }.let { addPreference(it) }

            Preference(context).apply {
                title = "Jira Selected Section attachment viewer"
                // Passes the outer fragment explicitly: inside apply, this is the Preference, so
                // the labeled this is needed to reach openJiraSection.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    showJiraNumberDialog(context, this@InternalToolsFragment, preference)
                }
                isIconSpaceReserved = false
            }.let { addPreference(it) }
        }
    }

    /**
     * Has one row, whose summary is computed once here. Later changes reach the screen only
     * through the LocaleSummaryUpdater passed by onLocaleClicked.
     */
    private fun addLocalizationPreferences(context: Context, preferenceScreen: PreferenceScreen) {

        PreferenceCategory(context).apply {
            title = "Localization"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)
        }.also { category ->
            val localeOverridePref = Preference(context).apply {
                title = "Locale Override"
                summary = currentLocaleLabel()
                // Here this is the Locale Override row from the enclosing apply, passed as pref.
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onLocaleClicked(context, this, preference)
                }

                isIconSpaceReserved = false
            }
            category.addPreference(localeOverridePref)
        }
    }

    /**
     * Adds one row per mock sender, in the same order as the helpers in the companion. Each click
     * returns true, so no other click handling runs.
     */
    private fun addPushNotificationPreferences(context: Context, preferenceScreen: PreferenceScreen) {

        PreferenceCategory(context).apply {
            title = "Push Notifications"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)
        }.also { category ->
            val mockPref = Preference(context).apply {
                title = "Mock push notification (addedpost)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockAddedPost(context, preference)
                }
                isIconSpaceReserved = false
            }
            category.addPreference(mockPref)
            Preference(context).apply {
                title = "Mock push notification (commentedyourpost)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockCommentedYourPost(context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
            Preference(context).apply {
                title = "Mock push notification (commentedpostyoucommented)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockCommentedPostYouCommented(context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
            Preference(context).apply {
                title = "Mock push notification story"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockStory(context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
            Preference(context).apply {
                title = "Mock push notification (meldetorMention)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockMeldetorMention(context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
            Preference(context).apply {
                title = "Mock push notification (meldetorDirectReply)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockMeldetorDirectReply(context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
            Preference(context).apply {
                title = "Mock push notification (meldetorThreadReply)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    sendMockMeldetorThreadReply(context, preference)
                }
                isIconSpaceReserved = false
            }.also {
                category.addPreference(it)
            }
        }
    }

    /**
     * Builds the Server category: a base URL row, the tracing switch that isServerTracingEnabled
     * reads, and a Request Logs entry.
     */
    private fun addServerPreferences(context: Context, preferenceScreen: PreferenceScreen) {

        PreferenceCategory(context).apply {
            title = "Server"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)
        }.also { category ->
            val baseUrlPref = Preference(context).apply {
                title = "Flap base URL"
                // Snapshot of the base URL taken when the screen is built. It changes afterwards
                // only through FlapBaseUrlSummaryUpdater.
                summary = BaseUrlSettings.baseUrl
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onFlapBaseUrlClicked(context, this, preference)
                }

                isIconSpaceReserved = false
            }
            category.addPreference(baseUrlPref)

            val enableTracePref = SwitchPreferenceCompat(context).apply {
                // Must stay identical to the key isServerTracingEnabled reads, or the switch and
                // the getter will disagree.
                key = "force_enable_server_tracing"
                title = "Force enable server tracing"
                isIconSpaceReserved = false
                setDefaultValue(false)
            }
            category.addPreference(enableTracePref)
            Preference(context).apply {
                title = "Request Logs"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    openRequestLogs(this@InternalToolsFragment, context, preference)
                }
                isIconSpaceReserved = false
            }.let {
                category.addPreference(it)
            }
        }
    }

    /**
     * Switches to the main dispatcher and runs ShowToastOnMainThreadCoroutine with the message,
     * which may be null, and this fragment. It suspends until that block finishes.
     */
    internal suspend fun tryOpenDebugSection(message: String?) {
        withContext(Dispatchers.Main, ShowToastOnMainThreadCoroutine(message, this))
    }

    /**
     * The number is saved before the load starts, so the dialog pre-fills it next time even if the
     * load fails. The progress dialog is handed to the launched block rather than closed here.
     * Because scope is used, destroying the fragment cancels the load.
     */
    private fun openJiraSection(jiraNumberInput: String, isInHomeCarousel: Boolean) {
        val progressDialog = ProgressDialog(activity, "Just wait ⏳")
        progressDialog.show()
        SettingsPrefs.settingsPrefs.edit().putString("pref_default_jira_number", jiraNumberInput).apply()
        // The section snapshot is fetched off the main thread
        scope.launch(Dispatchers.IO, block = TryOpenDebugSectionCoroutine(jiraNumberInput, this, progressDialog, isInHomeCarousel))
    }

    /**
     * Null from fetchSelectedSection trips the !! and lands in the catch, just like a network
     * failure. The section id is a fixed prefix plus the entered number, so 1234 gives an id
     * ending in debug_section_1234. A missing title becomes a placeholder string. requireContext
     * throws if the fragment has detached, which also sends control to the catch. The dialog is
     * dismissed on both paths, after the section opens or after the error message runs.
     */
    internal suspend fun tryOpenDebugSectionWithJsonUrl(
        selectedSectionJsonUrl: String,
        jiraNumberInput: String,
        dialog: Dialog,
        isInHomeCarousel: Boolean
    ) {
        try {
            val result = FlipboardApp.instance().jiraClient.service.fetchSelectedSection(url = selectedSectionJsonUrl)!!
            val sectionId = "flipboard/synthetic/debug_section_" + jiraNumberInput
            val feedType = result.tocSection.feedType
            val sectionTitle = result.tocSection.title ?: "This section didn't have a title"
            val items = result.items
            val sidebar = result.sidebar
            val sectionLauncher = SectionLauncher.fromSidebarAndItems(sectionId, feedType, sectionTitle, sidebar, items)
            val context: Context = requireContext()
            // MockHomeCarouselExtra carries the flag chosen by the button, so the same snapshot
            // can open either normally or in the carousel.
            sectionLauncher.open(context, "internalToolsFragment", extras = MockHomeCarouselExtra(isInHomeCarousel))
            dialog.dismiss()
        } catch (e: Throwable) {
            // Runs before the dismiss, so the dialog stays up while the error message is shown.
            tryOpenDebugSection(e.message)
            dialog.dismiss()
        }
    }

    /**
     * Both override lists store the ordinal strings from ConsentOverride, which
     * isCcpaConsentEnabled and isGdprConsentEnabled parse. The checkbox key matches
     * isStagingConsentEnabled.
     */
    private fun addConsentPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context). apply {
            title = "Consent"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)
        }.also { category ->
            val ccpaPref = ListPreference(context). apply {
                key = "pref_key_override_enable_ccpa_consent"
                title = "Override enable CCPA consent"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = "Override enable CCPA consent"
                entries = ConsentOverride.entries.map { it.displayName }.toTypedArray()
                entryValues = ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray()
                // "0" is the NO_OVERRIDE ordinal, the same fallback the getters use when the key
                // is unset.
                setDefaultValue("0")

                isIconSpaceReserved = false
            }
            category.addPreference(ccpaPref)
            val gdprPref = ListPreference(context). apply {
                key = "pref_key_override_enable_gdpr_consent"
                title = "Override enable GDPR consent"
                setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
                dialogTitle = "Override enable GDPR consent"
                entries = ConsentOverride.entries.map { it.displayName }.toTypedArray()
                entryValues = ConsentOverride.entries.map { it.ordinal.toString() }.toTypedArray()
                // Same default as the CCPA list, so both consent overrides start as no override.
                setDefaultValue("0")

                isIconSpaceReserved = false
            }
            category.addPreference(gdprPref)
            val stagingPref = CheckBoxPreference(context). apply {
                key = "pref_key_use_consent_staging_environment"
                title = "Use Staging Environment"
                isIconSpaceReserved = false
                setDefaultValue(false)
            }
            category.addPreference(stagingPref)
            val clearDataPref = Preference(context). apply {
                title =  "Clear all consent data"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    clearConsentData(context, preference)
                }
                isIconSpaceReserved = false
            }
            category.addPreference(clearDataPref)
        }
    }

    /**
     * One row whose summary is the forced template's name at build time, or "(Not forced)" when
     * getForcedTemplateOrNull returns null.
     */
    private fun addFeedPreferences(context: Context, preferenceScreen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Feeds"
            isIconSpaceReserved = false
            preferenceScreen.addPreference(this)
        }.also { category ->
            val forceTemplatePref = Preference(context).apply {
                title = "Force section template (temporarily)"
                summary =
                    PageGroupFactory.getForcedTemplateOrNull()?.name ?: "(Not forced)"
                onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                    onForceSectionTemplateClicked(context, pref = this, preference)
                }
                isIconSpaceReserved = false
            }
            category.addPreference(forceTemplatePref)
        }
    }

    /**
     * The file name is set before the screen is created, so every keyed row reads and writes that
     * shared-preferences file. The add calls run in display order: categories appear top to bottom
     * as listed. The finished screen is installed last, after all rows exist.
     */
    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val preferenceScreen = preferenceManager.createPreferenceScreen(context)

        addServerPreferences(context, preferenceScreen)
        addLocalizationPreferences(context, preferenceScreen)
        addDebugPreferences(context, preferenceScreen)
        addFeedPreferences(context, preferenceScreen)
        addPushNotificationPreferences(context, preferenceScreen)
        addConsentPreferences(context, preferenceScreen)

        setPreferenceScreen(preferenceScreen)
    }

    /**
     * The job is cancelled before the superclass teardown, so no coroutine from this fragment
     * resumes after destruction begins.
     */
    override fun onDestroy() {
        job.cancel()
        super.onDestroy()
    }
}

package flipboard.login

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.io.FavoritesManager
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import app.ads2.FirstLaunchUtil
import app.ads2.IntentLauncher
import app.ads2.OnboardingState as OnboardingStateTracker
import app.ads2.SignInManager
import app.ads2.setTitleResource
import app.util2.PreferenceDelegates
import rx.ConflatedState
import rx.ObserverAdapter
import app.support.toSeconds
import dialog.AlertDialogBuilder
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import serialization.BinaryDecoder
import app.util.lazyProperty
import kotlin.math.max

object OnboardingController {

    var sectionId: String? = null
    var origin: String? = null
    var referrer: String? = null
    var campaign: String? = null

    /**
     * Represents whether the user currently needs to complete/is completing the onboarding flow.
     */
    val _onboardingStateConflatedSubject = ConflatedState<OnboardingState>()

    var topics: List<TopicInfo> = emptyList()

    @JvmField
    var lengthenUrlResponses: Subject<LengthenURLResponse> = PublishSubject.create<LengthenURLResponse>().toSerialized()

    var privacyPolicyLastSeenSeconds: Long by lazyProperty {
        PreferenceDelegates.pref(SettingsPrefs.getSettingsPrefs(), "pref_key_privacy_policy_last_seen_seconds", 0L)
    }

    fun getFirstLaunchConfig(): ConfigFirstLaunch? {
        val fm = FlipboardManager.instance
        var firstLaunchConfig = loadAssetObject(fm.context, fm.context.getString(R.string.asset_prefix) + "firstLaunchSections.json", ConfigFirstLaunch::class.java)
        // Fall back to the unprefixed first launch config if the prefixed one can't be loaded
        if (firstLaunchConfig == null) {
            firstLaunchConfig = loadAssetObject(fm.context, "firstLaunchSections.json", ConfigFirstLaunch::class.java)
        }
        return firstLaunchConfig
    }

    /** Reads a JSON model from the app's assets, or null when the asset is missing or can't be read. */
    private fun <T> loadAssetObject(context: Context, name: String, type: Class<T>): T? = try {
        context.assets.open(name).use { BinaryDecoder.decode(it, type) }
    } catch (e: java.io.IOException) {
        null
    }

    /**
     * @return `true` if the user signed up but has not yet filled in the account details (name, username, bio)
     */
    fun isFirstLaunchComplete(): Boolean {
        val fm = FlipboardManager.instance
        return fm.currentUser.isLoggedIn && fm.preferences.getBoolean("pref_pending_account_details", false)
    }

    /** Ends the first launch of a user who signed up or skipped: adds the picked topics, then marks it done. */
    fun markFirstLaunchDone() {
        applyFirstLaunchSections()
        FlipboardManager.instance.markFirstLaunchDone()
    }

    /** Passes the outcome of the login screen on to whoever follows the onboarding state. */
    fun handleLoginResult(state: OnboardingState) {
        _onboardingStateConflatedSubject.emit(state)
    }

    /**
     * @return `true` if the user isn't logged in and still has account details pending; otherwise, `false`
     */
    fun hasPendingAccountDetails(): Boolean {
        val fm = FlipboardManager.instance
        return !fm.currentUser.isLoggedIn && fm.preferences.getBoolean("pref_pending_account_details", false)
    }

    fun applyFirstLaunchSections() {
            FirstLaunchUtil.addTopicPickerSections()
            val sectionsToFavorite = ArrayList<Section>()
            var index = 0
            val lastIndex = topics.size - 1
            val sectionsToAdd: MutableList<Section> = mutableListOf()
            for (topic in topics) {
                val section = Section(topic)
                section.setBypassCache(topic.isFromBranch)
                sectionsToAdd.add(section)
            }
            for (section in sectionsToAdd) {
                if (index < 5) {
                    sectionsToFavorite.add(section)
                }
                var navFrom = "firstlaunch"
                if (section.isBypassCache()) {
                    navFrom = "branch_deep_link"
                }
                FlipboardManager.instance.currentUser.addSection(
                        section, true, index == lastIndex, navFrom, null, null)
                index++
            }

            // Only favorite when not logged in.
            if (sectionsToFavorite.isNotEmpty() && !FlipboardManager.instance.currentUser.isLoggedIn) {
                FavoritesManager.addFavorites(sectionsToFavorite, "firstlaunch")
                        .subscribe(ObserverAdapter())
            }
        }

    fun completeFirstLaunch(cancelled: Boolean, navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        flipboardManager.markFirstLaunchDone()
        if (!cancelled) {
            markPrivacyPolicySeen()
            when {
                flipboardManager.currentUser.isLoggedIn -> {
                    if (flipboardManager.currentUser.hasCompletedOnboarding()) {
                        SignInManager.trackActivation(navFrom)
                    }
                    else {
                        OnboardingStateTracker.state = 0
                    }
                }
                else -> {
                    SignInManager.trackActivation(navFrom)
                }
            }
            if (topics.isNotEmpty()) {
                val coverStories = flipboardManager.currentUser.coverStories
                val remoteIds: MutableList<String> = mutableListOf()
                for (topic in topics) {
                    remoteIds.add(topic.remoteid)
                }
                FeedUpdater.refreshSection(coverStories, true, false, coverSectionsIds = remoteIds)
            }
        }
        else {
            OnboardingStateTracker.state = 3
        }
    }

    /**
     * Shows an alert if the user hasn't seen the latest privacy policy.
     * Checks stored value in shared preferences [privacyPolicyLastSeenSeconds]
     *
     * @param context the context used to display alert.
     * @return true if the alert was shown, false otherwise.
     */
    fun maybeShowPrivacyPolicyUpdate(context: Context): Boolean {
        var firstSignInSeconds: Long = 0
        val flipboardAccount = FlipboardManager.instance.currentUser.getAccount("flipboard")
        val userService = flipboardAccount?.userService
        if (flipboardAccount != null && userService != null) {
            // Use the account creation date as the initial last seen date.
            firstSignInSeconds = userService.dateCreated
        }
        val nowSeconds = System.currentTimeMillis().toSeconds()
        val privacyUpdateDateSeconds = ConfigSettingStore.getConfig().privacyPolicyUpdatedTimestamp
        // If current time is after the update date, we updated the policy so check if we've shown it.
        val doUpdateCheck = (nowSeconds >= privacyUpdateDateSeconds
                && privacyUpdateDateSeconds >= max(firstSignInSeconds, privacyPolicyLastSeenSeconds))
        if (doUpdateCheck) {
            AlertDialogBuilder(context)
                    .setCancelable(false)
                    .setTitleResource(R.string.privacy_policy_updated_title)
                    .setMessage(R.string.privacy_policy_updated)
                    .setPositiveButton(R.string.ok_button, null)
                    .setNegativeButton(R.string.view_policy_button) { di, which -> openPrivacyPolicy(context, di, which) }
                    .setOnDismissListener { onPrivacyDialogDismissed(it) }
                    .show()
            return true
        }
        return false
    }

    private fun openPrivacyPolicy(context: Context, @Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface, @Suppress("UNUSED_PARAMETER") _which: Int) {
        IntentLauncher.openUrl(context, context.getString(R.string.about_screen_privacy_policy), ConfigSettingStore.getConfig().privacyPolicyURLString, "app_launch")
    }

    private fun onPrivacyDialogDismissed(@Suppress("UNUSED_PARAMETER") dialogInterface: DialogInterface) {
        markPrivacyPolicySeen()
    }

    fun showSignIn(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startForResult(activity, navFrom,
            inFirstLaunch = true,
            showSkipButton = true,
            setupAccountAfterLogin = false,) { loginResult ->
            if (loginResult.success) {
                completeFirstLaunch(loginResult.loggedIntoExistingAccount, navFrom)
                val intent = LaunchActivity.createIntentForSection(activity, navFrom)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("from_first_launch", true)
                activity.startActivity(intent)
            }
        }
    }

    fun showSignUp(activity: FlipboardActivity, navFrom: String) {
        AccountLoginActivity.startForResult(activity, navFrom,
            isLoginOnly = false,
            inFirstLaunch = true,
            setupAccountAfterLogin = false,
            requestCode = 123,) { loginResult ->
            if (loginResult.success) {
                completeFirstLaunch(loginResult.loggedIntoExistingAccount, navFrom)
                val intent = LaunchActivity.createIntentForSection(activity, navFrom)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("from_first_launch", true)
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Mark that the user has seen the latest privacy policy.
     */
    fun markPrivacyPolicySeen() {
        privacyPolicyLastSeenSeconds = System.currentTimeMillis().toSeconds()
    }
}

/*
 * Runs the dialogs and tracking around first launch. showFirstLaunchDialogs shows at most one
 * notice, either the invite notice or a one-time post-smartlink message. Then, after that notice
 * is dismissed or straight away, it schedules IncompatibleDeviceCheck, whose screen-size warning
 * is rate-limited by shouldWarn. The dialogShowing flag is shared with that check:
 * scheduleCompatCheck sets it so only one check is queued, and the check clears it only when the
 * activity is not resumed. The other helpers add the default topic sections and build enter, tap
 * and exit usage events whose method comes from getSignUpMethod.
 */
package app.ads2

import androidx.fragment.app.DialogFragment
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import app.util2.AndroidUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.BaseActivity
import flipboard.core.R
import flipboard.login.OnboardingController
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Utilities to help with the process of first launch (onboarding and signing in).
 */
object FirstLaunchUtil {
    /**
     * The flag stays true after a check has run on a resumed activity, so later calls in the same
     * process schedule nothing.
     */
    private var dialogShowing = false

    fun setDialogShowing(dialogShowing: Boolean) {
        this.dialogShowing = dialogShowing
    }

    /**
     * We don't want to warn the user too frequently, make sure no conditions have triggered warnings too recently.
     */
    internal fun shouldWarn(key: String): Boolean {
        // Two limits must both pass: this key must not have warned in the last 7 days, and no key
        // may have warned in the last 24 hours. A stored 0 passes both. For example, "compat"
        // warned 3 days ago returns false.
        var now = System.currentTimeMillis()

        // Rate limit warnings for this condition to once per week
        var last = AppManager.current().preferences.getLong("warned_" + key, 0)
        if (last > 0 && now < last + 1000L * 60 * 60 * 24 * 7 /* 1 week */) {
            return false
        }

        // Rate limit for all warnings to once in 24 hours
        last = AppManager.current().preferences.getLong("warned_last", 0)
        if (last > 0 && now < last + 1000L * 60 * 60 * 24 /* 1 day */) {
            return false
        }

        // Passing writes both timestamps before returning, so a true result itself counts as a
        // shown warning and starts both windows again.
        val preferences = AppManager.current().preferences
        val editor = preferences.edit()
        editor.putLong("warned_last", now)
        editor.putLong("warned_$key", now)
        editor.apply()
        return true
    }

    private fun scheduleCompatCheck(flipboardActivity: BaseActivity, delay: Long) {
        // Prevents queuing a second check while one is pending; the flag is set before the check
        // is posted.
        if (dialogShowing) {
            return
        }
        dialogShowing = true
        AppManager.current().postDelayedFunction(delay, IncompatibleDeviceCheck(flipboardActivity))
    }

    @JvmStatic
    fun showFirstLaunchDialogs(flipboardActivity: BaseActivity) {
        val intent = flipboardActivity.intent
        // The invite extra takes precedence over the smartlink message, and only one dialog is
        // shown per call.
        if (AndroidUtils.consumeBooleanExtra(intent, "extra_show_invite_dialog", false)) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(R.string.first_launch_required_title)
            dialog.setMessageRes(R.string.first_launch_required_message)
            dialog.setPositiveButtonRes(R.string.ok_button)
            // The dialog cannot be cancelled, so it leaves only through its button, and that
            // dismissal schedules the check with a delay of 300.
            dialog.setCancelable(false)
            dialog.setDialogCallback(object : DialogCallback() {
                override fun onDialogDismissed(dialogFragment: DialogFragment) {
                    scheduleCompatCheck(flipboardActivity, 300)
                }
            })
            dialog.show(flipboardActivity.supportFragmentManager, "account_required")
        } else {
            // Check if we should show dialog after coming from smartlink
            val shouldShowAfterSmartlink = AppManager.current().preferences.getBoolean("show_firstlaunch_smartlink_message", false)
            if (shouldShowAfterSmartlink) {
                val editor = AppManager.current().preferences.edit()
                // The preference is removed before the dialog is shown, so the message appears
                // only once.
                editor.remove("show_firstlaunch_smartlink_message")
                editor.apply()
                val dialog = AlertDialogFragment()
                dialog.setTitleRes(R.string.first_launch_get_started_button)
                dialog.setMessageRes(R.string.first_launch_after_smartlink_message)
                dialog.setPositiveButtonRes(R.string.ok_button)
                dialog.setCancelable(false)
                dialog.setDialogCallback(object : DialogCallback() {
                    override fun onDialogDismissed(dialogFragment: DialogFragment) {
                        scheduleCompatCheck(flipboardActivity, 300)
                    }
                })
                dialog.show(flipboardActivity.supportFragmentManager, "smartlink_message")
            } else {
                // With no dialog to show, the check is posted directly with the longer delay of
                // 1500.
                scheduleCompatCheck(flipboardActivity, 1500)
            }
        }
    }

    fun addTopicPickerSections() {
        // Returns with no change when there is no first-launch config or no default section list.
        val sections = OnboardingController.getFirstLaunchConfig()?.TopicPickerDefaultSections ?: return
        val user = AppManager.current().currentUser
        var index = 0
        val size = sections.size
        sections.forEach {
            index++
            val section = Section(it, it.title)
            // The true flag goes only to the final section: with three sections, index runs 1, 2,
            // 3, and only 3 equals size.
            user.addSectionAtIndex(section, -2, true, index == size, "firstlaunch", null, null)
        }
    }

    fun createUsageEvent(eventAction: UsageEvent.EventAction): UsageEvent {
        val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.firstlaunch)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
        event.set(UsageEvent.CommonEventData.method, getSignUpMethod())
        // nav_from is "firstlaunch" unless the home carousel is active, in which case it is
        // "home_carousel".
        val isRelaunchExperience = !Analytics.instance.isHomeCarousel()
        event.set(UsageEvent.CommonEventData.nav_from, if (isRelaunchExperience) "firstlaunch" else "home_carousel")
        return event
    }

    fun getSignUpMethod(): UsageEvent.MethodEventData {
        val user = AppManager.current().currentUser
        // No uid gives unknown. A uid with the account-missing flag set counts as anonymous, and
        // any other uid counts as an existing user.
        if (user.hasUid()) {
            return if (user.isFlipboardAccountMissing) {
                UsageEvent.MethodEventData.anonymous_user
            } else {
                UsageEvent.MethodEventData.existing_user
            }
        } else {
            return UsageEvent.MethodEventData.unknown
        }
    }

    fun checkNetworkAvailable(flipboardActivity: BaseActivity): Boolean {
        // Ensure the network service is available.
        if (!AppManager.current().networkManager.isConnected) {
            // Returns true when there is no connection and this dialog was shown, and false when
            // connected.
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(R.string.network_not_available)
            dialog.setMessageRes(R.string.audio_error_message_check_internet_connection)
            dialog.setPositiveButtonRes(R.string.ok_button)
            dialog.show(flipboardActivity.supportFragmentManager, "no_network")
            return true
        }
        return false
    }

    fun submitEnterEvent(isOnRedeem: Boolean, pageName: String, origin: String, usageCategory: UsageEvent.EventCategory) {
        val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, usageCategory)
        // In the redeem flow, nav_from is "continue" and method is unknown, whatever the origin or
        // user state.
        enterEvent.set(UsageEvent.CommonEventData.nav_from, if (isOnRedeem) "continue" else origin)
        enterEvent.set(UsageEvent.CommonEventData.method, if (isOnRedeem) UsageEvent.MethodEventData.unknown else FirstLaunchUtil.getSignUpMethod())
        enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        enterEvent.set(UsageEvent.CommonEventData.url, pageName)
        enterEvent.submit(true)
    }

    fun submitTapEvent(isOnRedeem: Boolean, usageCategory: UsageEvent.EventCategory, origin: String, method: SignInManager.SignInMethod) {
        val tapEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, usageCategory)
        tapEvent.set(UsageEvent.CommonEventData.nav_from, if (isOnRedeem) "continue" else origin)
        tapEvent.set(UsageEvent.CommonEventData.method, if (isOnRedeem) UsageEvent.MethodEventData.unknown else FirstLaunchUtil.getSignUpMethod())
        // target_id records which sign-in method was tapped.
        tapEvent.set(UsageEvent.CommonEventData.target_id, method)
        tapEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        tapEvent.submit()
    }

    fun submitExitEvent(isOnRedeem: Boolean, usageCategory: UsageEvent.EventCategory, pageName: String, origin: String,
                        method: SignInManager.SignInMethod?, isExistingSignIn: Boolean, signInInfo: SignInManager.Credentials?, success: Int) {
        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, usageCategory)
        exitEvent.set(UsageEvent.CommonEventData.nav_from, if (isOnRedeem) "continue" else origin)
        // A success of 0 reports the same method as the enter event. Any other value reports
        // existing_user or new_user from isExistingSignIn; for example, success 1 with
        // isExistingSignIn false gives new_user.
        exitEvent.set(UsageEvent.CommonEventData.method, if (success == 0) {
            if (isOnRedeem) UsageEvent.MethodEventData.unknown else FirstLaunchUtil.getSignUpMethod()
        } else {
            if (isExistingSignIn) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user
        })
        exitEvent.set(UsageEvent.CommonEventData.target_id, method)
        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        exitEvent.set(UsageEvent.CommonEventData.success, success)
        // SmartLock details are added only when success is exactly 1 and the credentials came from
        // SmartLock. item_type tells a saved credential apart from a sign-in hint.
        if (success == 1) {
            if (signInInfo != null && signInInfo.isFromSmartLock) {
                exitEvent.set(UsageEvent.CommonEventData.partner_id, "smartlock")
                exitEvent.set(UsageEvent.CommonEventData.item_type, if (signInInfo.isSavedCredential) "saved_credential" else "sign_in_hint")
            }
        }
        exitEvent.set(UsageEvent.CommonEventData.url, pageName)
        // after a successful sign-in of an existing user, add the onboarding section id and referrer/campaign urls
        if (success == 1 && isExistingSignIn) {
            val onboardingController = OnboardingController
            if (onboardingController.sectionId != null) {
                exitEvent.set(UsageEvent.CommonEventData.section_id, onboardingController.sectionId)
            }
            if (onboardingController.referrer != null) {
                // This replaces the pageName url that was set above with the referrer.
                exitEvent.set(UsageEvent.CommonEventData.url, OnboardingController.referrer)
            }
            if (onboardingController.campaign != null) {
                exitEvent.set(UsageEvent.CommonEventData.refer_url, onboardingController.campaign)
            }
            // clear these values after use
            onboardingController.sectionId = null
            // origin is cleared too, even though this event does not log it.
            onboardingController.origin = null
            onboardingController.referrer = null
            onboardingController.campaign = null
        }
        exitEvent.submit()

        // Adjust tracking
        if (!isExistingSignIn && success == 1) {
            // Only a successful sign-in that is not an existing account reaches this point, so
            // this event counts new sign-ups.
            val adjustEvent = AdjustEvent("ADJUST_EVENT_TOKEN")
            Adjust.trackEvent(adjustEvent)
        }
    }
}

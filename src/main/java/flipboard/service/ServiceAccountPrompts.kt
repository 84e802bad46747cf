/*
 * Collects the app's account prompts: opening a service's login screen, asking for an email to be
 * added or verified, asking the user to sign in again after a session expires, deciding whether to
 * show the app-rating prompt, and confirming federation or profile-privacy changes. Most entry
 * points build an alert dialog and attach a private listener or button lambdas that carry the
 * activity and ids needed later, and several submit usage events when they show it. Relogin goes
 * through startServiceLogin with a request code and a result listener. The federation and privacy
 * dialogs call a user service, copy the returned flag onto the current user, and report begin, end
 * and cancel through callbacks the caller supplies. Rate-me state is kept in SharedPreferences
 * under four keys.
 */
package flipboard.service

import dialog.AlertDialogBuilder
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.fragment.app.DialogFragment
import app.util2.AndroidUtils
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.EditProfileActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.core.R
import flipboard.gui.DialogBuilder
import flipboard.model.UserInfo
import flipboard.toolbox.usage.UsageEvent.CommonEventData.nav_from
import flipboard.toolbox.usage.UsageEvent.CommonEventData.section_id
import flipboard.toolbox.usage.UsageEvent.CommonEventData.type
import flipboard.toolbox.usage.UsageEvent.Companion.create
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.util.FlipLog
import io.reactivex.rxjava3.functions.Consumer
import helpers.AppRating
import app.ads2.HelpshiftSupport
import app.ads2.setTitleResource
import java.io.IOException
import rx.DisposableObserver
import app.support.toMillis
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread

object ServiceAccountPrompts {
    @JvmStatic
    fun openServiceLogin(flipboardActivity: FlipboardActivity, serviceId: String, navFrom: String) {
        // All optional arguments are null, so the login screen is started without a result
        // callback.
        startServiceLogin(flipboardActivity, serviceId, navFrom, null, null, null)
    }

    @JvmStatic
    fun startServiceLogin(
        flipboardActivity: FlipboardActivity,
        serviceId: String,
        navFrom: String,
        entrySectionId: String? = null,
        requestCode: Int? = null,
        onActivityResult: FlipboardActivity.ActivityResultListener? = null
    ) {
        // mastodon and pixelfed open GenericFragmentActivity with a fixed title and number, and
        // only pixelfed also gets extra_service_id. Every other id opens ServiceLoginActivity.
        // entrySectionId is forwarded only on that last path.
        val intent = when (serviceId) {
            "mastodon" -> GenericFragmentActivity.createIntent(
                flipboardActivity,
                "Mastodon (beta)",
                28,
                navFrom
            )
            "pixelfed" -> GenericFragmentActivity.createIntent(
                flipboardActivity,
                "Pixelfed (beta)",
                29,
                navFrom
            ).apply { putExtra("extra_service_id", serviceId) }
            else -> {
                Intent(flipboardActivity, ServiceLoginActivity::class.java).apply {
                    putExtra("service", serviceId)
                    putExtra("extra_usage_login_opened_from", navFrom)
                    entrySectionId?.let { putExtra("extra_entry_section_id", it) }
                }
            }
        }
        // A result callback needs both a request code and a listener; if only one of them is
        // given, the activity starts plainly and its result is not delivered here. Relogin, for
        // example, passes 200 together with a listener.
        if (requestCode != null && onActivityResult != null) {
            flipboardActivity.startActivityWithCallback(intent, requestCode, onActivityResult)
        } else {
            flipboardActivity.startActivity(intent)
        }
    }

    /**
     * A null or empty email leads to a dialog that offers contact with support. Otherwise, a
     * confirm dialog offers verification. forReason "comment" selects the comment strings, and any
     * other value selects the post strings. Each branch submits a display event whose type names
     * the dialog it showed, together with the section and origin.
     */
    fun showEmailVerificationPrompt(activity: FlipboardActivity, sectionId: String?, displayName: String?, email: String?, forReason: String, navFrom: String) {
        if (email.isNullOrEmpty()) {
            val dialogFragment = AlertDialogFragment()
            dialogFragment.setMessageText(if (forReason == "comment") R.string.require_email_address_to_comment else R.string.require_email_address_to_post)
            dialogFragment.setPositiveButton(R.string.settings_contact_support)
            dialogFragment.setNegativeButton(R.string.not_now_button)
            // The listener needs the activity so that its positive button can open the support
            // chat.
            dialogFragment.setCallback(RequireEmailDialogListener(activity))
            dialogFragment.show(activity, "require_email")

            val usageEvent = create(EventAction.display, EventCategory.general)
            usageEvent[type] = "require_email"
            usageEvent[section_id] = sectionId
            usageEvent[nav_from] = navFrom
            usageEvent.submit()
        } else {
            val title = activity.getString(R.string.confirm_email_header_title)
            // The format arguments are the email and then displayName, in that order.
            val message = activity.getString(if (forReason == "comment") R.string.confirm_email_to_comment else R.string.confirm_email_to_post_message, email, displayName)
            val dialogBuilder = DialogBuilder.create(activity, title, message)
            // The email, activity, section and origin are all handed to UpdateEmailAction, which
            // runs when the button is pressed.
            dialogBuilder.setPositiveButton(R.string.verify_email_verify_email_button, UpdateEmailAction(email, activity, sectionId, navFrom))
            dialogBuilder.setNegativeButton(R.string.not_now_button, EmailNotNowAction(sectionId, navFrom))
            dialogBuilder.show()

            val usageEvent = create(EventAction.display, EventCategory.general)
            usageEvent[type] = "confirm_email"
            usageEvent[section_id] = sectionId
            usageEvent[nav_from] = navFrom
            usageEvent.submit()
        }
    }

    /**
     * Shows the rate-me prompt only when a rating URL is configured, the stored state is not "yes"
     * or "no", the user has no rateMeReply, and the display cap is not yet reached. The first
     * eligible call only stores the launch count and the time, and shows nothing. Later calls need
     * enough time since that stored time, an extra wait if the state is "later", a launch count of
     * at least the stored count plus minLaunchesToDisplayRateMe, and AppRating.canShowRateMe.
     * Example: a stored launch of 5 with a minimum of 3 allows the prompt from launch 8 on, once
     * the time checks pass.
     */
    fun checkAppRating() {
        // A non-null reply means the user has already answered the prompt, which blocks it for
        // good.
        val isRateMeComplete = FlipboardManager.instance.currentUser.rateMeReply != null
        val currentLaunchCount = FlipboardManager.instance.launchCount
        val currentTime = System.currentTimeMillis()
        val store = FlipboardManager.instance.preferences
        val rateMeTime = store.getLong(RATE_TIME_KEY, 0)
        val isRateMe = AppRating.canShowRateMe()

        // if there is a rate me url configured
        val settings = ConfigSettingStore.config
        if (settings.appRatingURL != null) {
            val rateMeState = store.getString(RATE_MESSAGE_TYPE_KEY, null)
            val rateLaunch = store.getInt(RATE_LAUNCH_KEY, 0)

            // should we display Rate Me?
            if ((rateMeState == null || rateMeState != "no" && rateMeState != "yes")
                && !isRateMeComplete
                && !hasExceededRateMeDisplays(store)) {
                // rate_time defaults to 0, so a stored time of zero means no baseline has been
                // recorded yet. This method writes only rate_launch and rate_time, and only on
                // that branch.
                if (rateMeTime == 0L) {
                    // record launch count and time, but don't show rate me yet
                    store.edit().putInt(RATE_LAUNCH_KEY, currentLaunchCount).putLong(RATE_TIME_KEY, currentTime).apply()
                } else {
                    // requires longer wait after choosing "Later"
                    val laterWaitOver = rateMeState == null || rateMeState != "later" ||
                        currentTime >= settings.minTimeToDisplayRateMeAfterRateLater.toMillis() + rateMeTime
                    // check for not displaying too early
                    if (laterWaitOver && currentTime >= rateMeTime + settings.minTimeToDisplayRateMe.toMillis()) {
                        // check for launches
                        if (currentLaunchCount >= rateLaunch + settings.minLaunchesToDisplayRateMe && isRateMe) {
                            AppRating.showRateMe(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * On positive, opens the support chat and then dismisses the dialog; on negative, only
     * dismisses it.
     */
    private class RequireEmailDialogListener(private val activity: FlipboardActivity) : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            HelpshiftSupport.openHelpshiftChat(activity, "detail")
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }

    /**
     * Carries what a relogin needs after the dialog closes. When keepOpen is false, declining,
     * cancelling or a failed relogin finishes the activity.
     */
    private class ReloginDialogListener(
        private val flipboardManager: FlipboardManager,
        private val keepOpen: Boolean,
        private val activity: FlipboardActivity,
        private val service: String,
        private val entrySectionId: String?
    ) : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            // User clicked OK
            super.onPositiveClick(dialog)
            // The user and the current account for the service are captured before login starts,
            // so that they can be compared with the account present afterwards.
            val user = flipboardManager.currentUser
            val oldAccount = user.findAccountByService(service)
            // Request code 200 with this listener routes the login screen's result into
            // handleReloginResult.
            startServiceLogin(activity, service, "usageSocialLoginOriginRelogin", entrySectionId, 200, object : FlipboardActivity.ActivityResultListener {
                override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    handleReloginResult(flipboardManager, dialog, user, service, oldAccount, keepOpen, activity, requestCode, resultCode, data)
                }
            })
        }

        /**
         * First clears the background flag set by showReloginPrompt and dismisses the dialog. On
         * RESULT_OK: if both accounts exist and their accountId differs, another account has
         * signed in, so the service's sections are removed; in every other case, sections are
         * updated for newAccount, which may be null. Every open SectionActivity is then finished.
         * Any other result code finishes the activity unless keepOpen is set, and logs the
         * failure.
         */
        private fun handleReloginResult(flipboardManager: FlipboardManager, dialog: DialogFragment, user: UserSession, service: String, oldAccount: Account?, keepOpen: Boolean, activity: FlipboardActivity, requestCode: Int, resultCode: Int, data: Intent?) {
            flipboardManager.setBackgroundFlag(false)
            dialog.dismiss()
            if (resultCode == Activity.RESULT_OK) {
                val newAccount = user.findAccountByService(service)
                val log = flipboardManager.logger
                if (log.isEnabled) {
                    // The main log uses the bare tag, and any other logger appends its name after
                    // a colon.
                    Log.i(if (log === FlipLog.mainLog) FlipLog.tag else FlipLog.tag + ": " + log.name, "relogin succeeded: old=$oldAccount, new=$newAccount")
                }
                if (oldAccount != null && newAccount != null && oldAccount.accountId != newAccount.accountId) {
                    user.removeSectionsByService(service)
                } else {
                    user.updateSectionsForAccount(newAccount)
                }
                // Close any open SectionActivity
                FlipboardActivity.forEachActivity(SectionActivity::class.java) { sectionActivity: SectionActivity ->
                    sectionActivity.finish()
                }
            } else {
                if (!keepOpen) {
                    activity.finish()
                }
                val log = flipboardManager.logger
                if (log.isEnabled) {
                    Log.i(if (log === FlipLog.mainLog) FlipLog.tag else FlipLog.tag + ": " + log.name, "relogin failed: $service")
                }
            }
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            super.onNegativeClick(dialog)
            // Every way out of the dialog resets the background flag to false, undoing the true
            // set before the dialog was shown.
            flipboardManager.setBackgroundFlag(false)
            dialog.dismiss()
            if (!keepOpen) {
                activity.finish()
            }
        }

        override fun onCancel(dialog: DialogFragment) {
            super.onCancel(dialog)
            flipboardManager.setBackgroundFlag(false)
            dialog.dismiss()
            if (!keepOpen) {
                activity.finish()
            }
        }
    }

    /**
     * Does nothing when service is null, when hasRefreshed() returns true, or when the activity is
     * not visible. Otherwise it sets the background flag and shows a dialog that cannot be
     * cancelled or closed by touching outside, so the user must press OK or Cancel. A null message
     * is replaced by the session-expired format filled with the service account's name.
     */
    fun showReloginPrompt(activity: FlipboardActivity, service: String?, entrySectionId: String?, message: String?, finishIfCanceled: Boolean) {
        val flipboardManager = FlipboardManager.instance
        val log = flipboardManager.logger
        if (log.isEnabled) {
            Log.d(if (log === FlipLog.mainLog) FlipLog.tag else FlipLog.tag + ": " + log.name, "relogin $service, isReloggingIn=${flipboardManager.hasRefreshed()}")
        }
        if (service != null) {
            if (!flipboardManager.hasRefreshed()) {
                // The account is looked up even when the activity is hidden and no dialog follows.
                val account = flipboardManager.getConfigServiceOrDefault(service)
                if (activity.isVisible) {
                    flipboardManager.setBackgroundFlag(true)
                    val fragment = AlertDialogFragment()
                    fragment.setCancelable(false)
                    fragment.setCanceledOnTouchOutside(false)
                    fragment.setMessageText(message ?: StringFormatter.format(flipboardManager.appContext.getString(R.string.session_expired_message_format), account.name))
                    fragment.setNegativeButton(R.string.cancel_button)
                    fragment.setPositiveButton(R.string.ok_button)
                    fragment.setCallback(ReloginDialogListener(flipboardManager, finishIfCanceled, activity, service, entrySectionId))
                    fragment.show(activity.supportFragmentManager, "relogin")
                }
            }
        }
    }

    private const val RATE_MESSAGE_TYPE_KEY = "rate_state"
    private const val RATE_LAUNCH_KEY = "rate_launch"
    private const val RATE_TIME_KEY = "rate_time"
    private const val RATE_MESSAGES_SHOWN_KEY = "rate_me_shown_count"

    /**
     * The shown count defaults to 0 when absent. Example: with a maximum of 3, a count of 3
     * returns true. A maximum of 0 makes this true on every call.
     */
    fun hasExceededRateMeDisplays(sharedPrefs: SharedPreferences): Boolean {
        // if the total number of rate me notices have been sent, don't show anymore
        val rateMeShownCount = sharedPrefs.getInt(RATE_MESSAGES_SHOWN_KEY, 0)
        return rateMeShownCount >= ConfigSettingStore.config.maxTimesToDisplayRateMe
    }

    /**
     * On success, copies apEnabled onto the current user. Otherwise it throws, which RxJava turns
     * into an error signal that reaches the doOnError consumer.
     */
    private object FederationUpdateConsumer : Consumer<UserInfo> {
        override fun accept(userInfo: UserInfo) {
            if (userInfo.success) {
                val flipboardManager = FlipboardManager.instance
                flipboardManager.currentUser.apEnabled = userInfo.apEnabled
                return
            }
            throw IOException("Error occurred during updateMeldeTorFederation")
        }
    }

    /**
     * Runs the cancel callback first and then shows a generic error toast.
     */
    private class FederationErrorConsumer(
        private val onUpdateCancel: () -> Unit,
        private val context: Context
    ): Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            onUpdateCancel()
            AndroidUtils.showShortToastRes(context, R.string.generic_social_error_message_generic)
        }
    }

    /**
     * Returns at once, calling none of the callbacks, when federation already matches enable. OK
     * calls onUpdateBegin and starts the update. Cancel, the neutral button and dismissing the
     * dialog each call onUpdateCancel.
     */
    fun showFederationDialog(
        context: Context,
        enable: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        val flipboardManager = FlipboardManager.instance
        val userInfo = flipboardManager.currentUser
        if (userInfo.apEnabled == enable) {
            return
        }
        val builder: AlertDialogBuilder = AlertDialogBuilder(context)
        builder.setTitleResource(
            if (enable) R.string.activity_pub_federation_confirm_enable_title else R.string.activity_pub_federation_confirm_disable_title
        )
        builder.setMessage(
            if (enable) R.string.activity_pub_federation_confirm_enable_message else R.string.activity_pub_federation_confirm_disable_message
        )
        builder.setPositiveButton(R.string.ok_button) { _: DialogInterface, _: Int ->
            onUpdateBegin()
            flipboardManager.accountService.userService.updateMeldeTorFederation(enable)
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext(FederationUpdateConsumer)
                .doOnError(FederationErrorConsumer(onUpdateCancel, context))
                .doFinally { onUpdateEnd() }
                .subscribe(DisposableObserver())
        }
        builder.setNegativeButton(R.string.cancel_button) { _: DialogInterface, _: Int ->
            onUpdateCancel()
        }
        // The support conversation opens only when the context is an Activity, but onUpdateCancel
        // runs either way.
        builder.setNeutralButton(R.string.profile_view_get_started_button_title) { _: DialogInterface, _: Int ->
            if (context is Activity) {
                HelpshiftSupport.showConversation(context, "1619")
            }
            onUpdateCancel()
        }
        builder.setOnCancelListener { _: DialogInterface ->
            onUpdateCancel()
        }
        builder.show()
    }

    /**
     * On success, stores privateProfile and refetches the user's magazines; on failure, the
     * exception becomes an error signal in the stream.
     */
    private object PrivacyUpdateConsumer : Consumer<UserInfo> {
        override fun accept(userInfo: UserInfo) {
            if (userInfo.success) {
                val flipboardManager = FlipboardManager.instance
                flipboardManager.currentUser.privateProfile = userInfo.privateProfile
                flipboardManager.currentUser.fetchMagazines()
                return
            }
            throw IOException("Error occurred during updateAccountProfile")
        }
    }

    private class PrivacyErrorConsumer(
        private val onUpdateCancel: () -> Unit,
        private val context: Context
    ): Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            onUpdateCancel()
            AndroidUtils.showShortToastRes(context, R.string.generic_social_error_message_generic)
        }
    }

    /**
     * Follows the same flow as showFederationDialog, with no neutral button, and the OK label
     * depends on isMakePrivate. It returns without any callback when privateProfile already equals
     * isMakePrivate.
     */
    fun showPrivacyDialog(
        context: Context,
        isMakePrivate: Boolean,
        onUpdateBegin: () -> Unit,
        onUpdateEnd: () -> Unit,
        onUpdateCancel: () -> Unit,
    ) {
        val flipboardManager = FlipboardManager.instance
        val userInfo = flipboardManager.currentUser
        if (userInfo.privateProfile == isMakePrivate) {
            return
        }
        val builder: AlertDialogBuilder = AlertDialogBuilder(context)
        builder.setTitleResource(
            if (isMakePrivate) R.string.private_account_confirm_alert_title else R.string.public_account_confirm_alert_title
        )
        builder.setMessage(
            if (isMakePrivate) R.string.private_account_confirm_alert_message else R.string.public_account_confirm_alert_message
        )
        builder.setPositiveButton(
            if (isMakePrivate) R.string.private_account_confirm_button else R.string.ok_button
        ) { _: DialogInterface, _: Int ->
            onUpdateBegin()
            flipboardManager.accountService.userService.updateAccountPrivacy(isMakePrivate)
                .subscribeOnIoThread()
                .observeOnMainThread()
                .doOnNext(PrivacyUpdateConsumer)
                .doOnError(PrivacyErrorConsumer(onUpdateCancel, context))
                .doFinally { onUpdateEnd() }
                .subscribe(DisposableObserver())
        }
        builder.setNegativeButton(R.string.cancel_button) { _: DialogInterface, _: Int ->
            onUpdateCancel()
        }
        builder.setOnCancelListener { _: DialogInterface ->
            onUpdateCancel()
        }
        builder.show()
    }
    /**
     * The title depends on whether forReason is "comment"; the message and buttons are the same
     * for both reasons.
     */
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, forReason: String) {
        val dialogFragment = AlertDialogFragment()
        dialogFragment.setTitle(if (forReason == "comment") R.string.public_profile_to_comment_title else R.string.public_profile_to_post_title)
        dialogFragment.setMessageText(R.string.public_profile_to_comment_message)
        dialogFragment.setPositiveButton(R.string.public_profile_to_comment_make_public)
        dialogFragment.setNegativeButton(R.string.not_now_button)
        dialogFragment.setCallback(MakeProfilePublicDialogListener(dialogFragment))
        dialogFragment.show(activity, "make_profile_public")
    }

    /**
     * On positive, opens EditProfileActivity using the fragment's context and then dismisses the
     * dialog; on negative, only dismisses it.
     */
    private class MakeProfilePublicDialogListener(private val dialogFragment: AlertDialogFragment) : DialogCallback() {
        override fun onPositiveClick(dialog: DialogFragment) {
            dialogFragment.startActivity(Intent(dialogFragment.context, EditProfileActivity::class.java))
            dialog.dismiss()
        }

        override fun onNegativeClick(dialog: DialogFragment) {
            dialog.dismiss()
        }
    }
}

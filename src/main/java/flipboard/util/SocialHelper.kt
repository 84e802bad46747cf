/*
 * Gathers the social actions the app offers on items, sections, comments and authors as static
 * helpers: opening, sharing, flipping, liking, reporting, muting and blocking. Most flows check
 * network or sign-in state first. When account details are still pending, they run the login
 * screen and then call themselves again once sign-up or login completes. Many then show an
 * AlertDialogFragment whose DialogCallback starts the work. The work is an Rx request through
 * FlipboardManager's accountService or ioHelper, and failures are reported by toast or snackbar.
 * All of them share FlipboardManager's single instance, with its current user and preferences; the
 * preferences hold the per-target usage counts that order the share sheet.
 */
package flipboard.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import com.google.android.material.snackbar.Snackbar
import community.GroupJoinPrompt
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import app.util.PendingIntentFlags
import app.util.StringFormatter
import app.util.subscribeOnIoThread
import app.compose.singletons.ItemFlipPresenter
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.gui.SocialCardHelper
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.ConfigSettingStore
import flipboard.service.FeedAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceReloginHandler
import flipboard.toolbox.usage.UsageEvent
import app.ads2.ArticleTextFormatter
import app.ads2.BriefingLauncher
import app.ads2.CrashlyticsLogger
import app.ads2.IntentLauncher
import app.ads2.MagazineActions
import app.ads2.SignInManager
import app.ads2.SnackbarHelper
import app.ads2.UserCommsManager
import java.util.ArrayList
import java.util.Arrays
import java.util.Comparator
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.launch
import rx.DisposableObserver
import rx.DisposableUtils
import serialization.BinaryDecoder
import app.share.ShareHelper
import sharing.ShareEventLogger
import app.util2.AndroidUtils
import app.usage.UsageEventFactory
import android.graphics.drawable.Drawable
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.model.FlapObjectResult
import androidx.fragment.app.DialogFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object SocialHelper {
    /**
     * Confirming starts account login for a result with origin "social_card"; the result lambda is
     * empty, so nothing is resumed after login. promptJoinToVote installs this callback.
     */
    class SocialCardDialogListener(private val activity: FlipboardActivity) : DialogCallback() {
        override fun onConfirm(dialog: DialogFragment) {
            AccountLoginActivity.startForResult(activity, "social_card") { }
        }
    }

    /**
     * Confirming removes the held section link from the current user; confirmMuteUser installs it,
     * so only the positive button mutes the profile.
     */
    class SectionLinkDialogListener(private val mLink: FeedSectionLink) : DialogCallback() {
        override fun onConfirm(dialog: DialogFragment) {
            FlipboardManager.instance.currentUser.removeSectionLink(mLink)
        }
    }

    /**
     * Restores the activity after showShareSheet closes: mRestoreBackground says whether the
     * background was dimmed, and mActivityBackground is the drawable captured before dimming,
     * which may be null.
     */
    class BottomSheetHiddenListener(
        private val mRestoreBackground: Boolean,
        private val mActivity: FlipboardActivity,
        private val mActivityBackground: Drawable?
    ) : BottomSheetLayout.OnSheetStateChangeListener {
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            if (state === BottomSheetLayout.State.HIDDEN) {
                if (mRestoreBackground) {
                    // Restore the activity's background once the menu is dismissed
                    mActivity.contentContainer.background = mActivityBackground
                }
                // Removing itself on the first HIDDEN state makes the listener one-shot; every
                // showShareSheet call adds a fresh one, so without this, old listeners would stay
                // registered and put back backgrounds captured for earlier sheets.
                mActivity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            }
        }
    }

    /**
     * Receives the shortened section URL in showAddedToMagazine and then opens the share sheet.
     * The fields named mTitle and mBackstackSize are passed into showShareSheet's navFrom and
     * titleRes positions.
     */
    private class SourceUrlConsumer(
        private val mItem: FeedItem,
        private val mActivity: FlipboardActivity,
        private val mSection: Section,
        private val mTitle: String,
        private val mBackstackSize: Int
    ) : Consumer<Pair<String, String>> {
        /**
         * Only the pair's first element is used; the second is ignored.
         */
        override fun accept(sourceUrlEitherPair: Pair<String, String>) {
            // Set source URL and proceed to share the article
            mItem.sourceURL = sourceUrlEitherPair.first
            showShareSheet(mActivity, mItem, mSection, mTitle, mBackstackSize)
        }
    }

    /**
     * Any error from the share request started in showShareSheet ends in the same
     * share_error_title toast; the throwable is not inspected.
     */
    private class ShareErrorConsumer(private val mActivity: FlipboardActivity) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            AndroidUtils.showShortToastRes(mActivity, R.string.share_error_title)
        }
    }

    /**
     * Holds a request that has been built but not yet subscribed; nothing is sent until the user
     * confirms, because subscribing is what starts it. blockAuthorOrToggle relies on this to defer
     * blocking.
     */
    class ResultDialogListener(private val mObservable: Observable<FlapObjectResult<*>>) : DialogCallback() {
        override fun onConfirm(dialog: DialogFragment) {
            // Subscribe with an empty observer so the request runs
            mObservable.subscribe(DisposableObserver<FlapObjectResult<*>>())
        }
    }

    /**
     * Shows the compose_upload_failed_title toast for a failed block or unblock request in
     * blockAuthorOrToggle, whatever the error.
     */
    private class ComposeUploadErrorConsumer(private val mActivity: FlipboardActivity) : Consumer<Throwable> {
        override fun accept(throwable: Throwable) {
            AndroidUtils.showShortToastRes(mActivity, R.string.compose_upload_failed_title)
        }
    }

    val logger = FlipLog.getOrCreate("SocialHelper")
    val log: FlipLog get() = logger
    val flipboardManager = FlipboardManager.instance
    /**
     * Orders share-sheet targets by how often each was picked before; see compareUsage and
     * recordUsage.
     */
    private val packageComparator = Comparator<IntentPickerSheetView.ActivityInfo> { first, second -> compareUsage(first, second) }

    /**
     * Opens an item's detail view. If the primary item has a detail section link, that feed link
     * is opened; otherwise a Section is built from the item and its primary item.
     */
    @JvmStatic
    fun openItem(item: FeedItem, act: FlipboardActivity, from: String) {
        val primaryItem = item.primaryItem
        val detailSectionLink = primaryItem.detailSectionLink
        if (detailSectionLink == null) {
            if (primaryItem.isStatus) {
                // For status items, only the first child that has no referrers gets the primary
                // item as its referrer; if every child already has one, or there are no children,
                // nothing changes.
                val referredByItem = item.items?.firstOrNull { it.referredByItems == null }
                referredByItem?.referredByItems = listOf(primaryItem)
            }
            SectionLauncher.fromSection(Section(item, primaryItem)).open(act, from)
        } else {
            SectionLauncher.fromFeedLink(detailSectionLink).open(act, from)
        }
    }

    /**
     * Sends plain text through the system chooser titled invite_others. The text is parsed as
     * legacy-mode HTML, so markup such as <BR/> becomes line breaks; sendContributorInvite relies
     * on this. A null subject or text simply leaves out that extra.
     */
    @JvmStatic
    fun sendText(context: Context, subject: String?, text: String?,
                 sender: IntentSender?) {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "text/plain"
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT,
            HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null))
        var chooser: Intent
        // From API 22 the chooser gets the IntentSender, which is told which target was chosen; on
        // older versions the sender is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            chooser = Intent.createChooser(intent, context.resources
                .getString(R.string.invite_others), sender)
            context.startActivity(chooser)
        } else {
            chooser = Intent.createChooser(intent, context.resources
                .getString(R.string.invite_others))
            context.startActivity(chooser)
        }
    }

    /**
     * Checks run in order. With no network, a toast is posted through lifecycleScope, or nothing
     * happens if act is null. Next the activity must be present and resumed. Then, if the user has
     * no account for the item's service, a login prompt comes first; otherwise the share chooser
     * opens at once.
     */
    @JvmStatic
    fun reshare(act: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        if (!FlipboardManager.instance.networkManager.isEnabled) {
            act?.lifecycleScope?.launch {
                AndroidUtils.showShortToastRes(act, R.string.network_not_available)
            }
            return
        }

        if (act == null || !act.isResumed) {
            return
        }
        val primaryItem = feedItem.primaryItem
        val service = flipboardManager.getConfigServiceOrDefault(primaryItem.service)
        val user = flipboardManager.currentUser

        if (user.findAccountByService(service.id) == null) {
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.login_alert_title)
            alert.setMessageText(SocialCardHelper.getShareAlertMessage(act, service))
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setPositiveButtonRes(R.string.ok_button)
            alert.setCallbacks(object : DialogCallback() {
                override fun onConfirm(dialog: DialogFragment) {
                    val intent = Intent(act, ServiceLoginActivity::class.java)
                    intent.putExtra("service", service.id)
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")

                    // The chooser opens only on RESULT_OK (request code 201); a cancelled or
                    // failed login drops the reshare without a message.
                    act.startActivityWithCallback(intent, 201) { _, resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            showShareButtonChooser(act, section, primaryItem, navFrom)
                        }
                    }
                }

            })
            alert.show(act.supportFragmentManager, "login")
        } else {
            showShareButtonChooser(act, section, primaryItem, navFrom)
        }
    }

    interface LoginObserver {
        /**
         * in is true when, after a successful login, the user holds an account for service.
         */
        fun onResult(`in`: Boolean, service: ConfigService)
    }

    /**
     * Asks the user to log in to service. After ServiceLoginActivity returns RESULT_OK, it reports
     * whether an account for that service now exists. Cancelling the dialog or any other result
     * code never calls the observer.
     */
    @JvmStatic
    fun requireLogin(activity: FlipboardActivity, service: ConfigService, loginObserver: LoginObserver) {
        val alert = AlertDialogFragment()
        alert.setTitleRes(R.string.login_alert_title)
        alert.setMessageText(StringFormatter.format(activity.getString(R.string.login_alert_generic_action_msg), service.name))
        alert.setNegativeButtonRes(R.string.cancel_button)
        alert.setPositiveButtonRes(R.string.ok_button)
        alert.setCallbacks(object : DialogCallback() {
            override fun onConfirm(dialog: DialogFragment) {
                val intent = Intent(activity, ServiceLoginActivity::class.java)
                intent.putExtra("service", service.id)
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")

                activity.startActivityWithCallback(intent, 0) { _, resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        loginObserver.onResult(flipboardManager.currentUser
                            .findAccountByService(service.id) != null, service)
                    }
                }
            }
        })
        alert.showOn(activity, "login")
    }

    @JvmStatic
    fun openLink(context: Context, url: String, section: Section?, navFrom: String, extraInfo: String? = null) {
        // The login-first path applies only to FlipboardActivity contexts; other contexts open the
        // link directly even when account details are pending. After login, the retry passes
        // through this same check again.
        if (SignInManager.hasPendingAccountDetails && context is FlipboardActivity) {
            AccountLoginActivity.startForResult(context, navFrom, TopicItem(null)) { result ->
                if (result.isSignUpOrLoginCompleted) {
                    openLink(context, url, section, navFrom, extraInfo)
                }
            }
        } else {
            context.startActivity(ItemFlipPresenter.createShareIntent(context, url, section, navFrom, extraInfo))
        }
    }

    /**
     * Invites someone to contribute to a magazine by email-style text. The usage event is logged
     * before the chooser opens, and a broadcast PendingIntent to InviteContributorReceiver is
     * attached so the chosen target is reported back.
     */
    @JvmStatic
    fun sendContributorInvite(callingActivity: FlipboardActivity, authorDisplayName: String,
                              title: String, inviteLink: String, magazineLink: String, remoteId: String,
                              itemId: String?, navFrom: String) {

        val inviteSubject = StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_subject_format), authorDisplayName, title)
        val footer = StringFormatter.format(callingActivity.getString(R.string.email_body_footer_format), "https://short.example/now")
        // The body format receives six arguments in order: author, title, inviteLink twice, then
        // magazineLink twice.
        val body = StringFormatter.format(callingActivity.getString(R.string.email_invite_to_contrubute_body_format), authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink)
        // Body and footer are separated by three HTML line breaks, which sendText's HTML parsing
        // turns into newlines.
        val totalBody = StringFormatter.format("%s<BR/><BR/><BR/>%s", body, footer)

        ShareEventLogger.logShareEvent(UsageEvent.EventAction.tap_invite_contributor, remoteId, itemId, inviteLink, navFrom)

        val intent = InviteContributorReceiver.createIntent(callingActivity, remoteId, itemId, inviteLink, navFrom)
        // The pending intent is immutable. Because request code 0 is reused, FLAG_UPDATE_CURRENT
        // replaces the extras of any earlier invite with this one's.
        val flagsWithMutability = PendingIntentFlags.withMutability(PendingIntent.FLAG_UPDATE_CURRENT, false)
        val pi = PendingIntent.getBroadcast(callingActivity, 0, intent, flagsWithMutability)
        sendText(callingActivity, inviteSubject, totalBody, pi.intentSender)
    }

    /**
     * Flipping has three routes: users who sync locally go to the briefing share, users with
     * pending account details log in first, and everyone else gets the share activity. submitUsage
     * lets the retry after login skip the usage event, so it is counted once.
     */
    @JvmStatic
    fun openFlipItem(activity: FlipboardActivity, targetServiceId: String, section: Section?, rootItem: FeedItem, navFrom: String, topic: String?, reflip: Boolean = false, submitUsage: Boolean = true) {
        if (submitUsage) {
            UsageEventFactory.forSection(section?.sectionType(), navFrom).submit()
        }
        val user = FlipboardManager.instance.currentUser
        if (user.shouldSyncLocally()) {
            BriefingLauncher.shareItem(activity, rootItem, navFrom, "briefing_plus_flip")
        } else if (SignInManager.hasPendingAccountDetails) {
            AccountLoginActivity.startForResult(activity, navFrom, TopicItem(topic)) { results ->
                if (results.isSignUpOrLoginCompleted) {
                    openFlipItem(activity, targetServiceId, section, rootItem, navFrom, topic, reflip, false)
                }
            }
        } else {
            startShareActivity(activity, targetServiceId, section, rootItem, navFrom, reflip)
        }
    }

    /**
     * Suggests following the item's author after a like. Items from third-party services are
     * skipped, and the author link falls back to the primary item's. The prompt shows only when
     * the author's section is followed by the user yet not marked as a followed author.
     */
    @SuppressLint("ShowToast", "WrongConstant")
    private fun showFollowSnackbar(activity: FlipboardActivity, item: FeedItem, view: View) {
        if (item.isFromThirdPartyService) {
            return
        }
        val link = item.authorSectionLink ?: item.primaryItem.authorSectionLink
        if (link != null) {
            val user = FlipboardManager.instance.currentUser
            val section = user.getOrAddSectionFromFeedLink(link)
            if (section.isFollowedBy(user) && !section.isFollowedAuthor) {
                try {
                    // The config flag chooses between a local 4500 ms snackbar with its own usage
                    // event and the snackbar that UserCommsManager shows.
                    if (ConfigSettingStore.getConfig().disableUserCommsApi) {
                        // Shared between the Follow action and LikeSnackbarCallback, together with
                        // dateAdded; it turns true only when the user taps Follow.
                        val actionTaken = AtomicReference<Boolean?>(false)
                        val dateAdded = System.currentTimeMillis()
                        val snackbar = Snackbar.make(view, activity.getString(R.string.like_feedback_see_more_from_publisher, link.title), 4500)
                            .setAction(activity.getString(R.string.social_button_follow)) {
                                user.followSection(section, true, true, "snackbar", null, null, null, null)
                                SnackbarHelper.showMessage(view, activity.getString(R.string.section_followed_toast_message, link.title), Snackbar.LENGTH_SHORT)
                                actionTaken.set(true)
                            }
                        snackbar.addCallback(LikeSnackbarCallback(dateAdded, actionTaken))
                        snackbar.show()
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm).apply {
                            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                            set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                            set(UsageEvent.CommonEventData.item_type, UsageEvent.ItemType.like_feedback_snackbar)
                        }.submit()
                    } else {
                        UserCommsManager.showLikeFeedbackSnackbar(activity, view, link)
                    }
                } catch (e: IllegalArgumentException) {
                    // Snackbar.make throws IllegalArgumentException when the view has no suitable
                    // parent; the exception is logged with whether the activity was resumed
                    // instead of crashing.
                    CrashlyticsLogger.logException(e, "activity active: " + activity.isResumed)
                }

            }
        }
    }

    /**
     * Sort rule: if neither target has a positive count, targets sort alphabetically by label;
     * otherwise by count, highest first. Example: counts 3 and 0 give 0.compareTo(3) = -1, so the
     * used target comes first. Counts 0 and 0 put "Chat" before "Mail".
     */
    private fun compareUsage(first: IntentPickerSheetView.ActivityInfo, second: IntentPickerSheetView.ActivityInfo): Int {
        val firstCount = flipboardManager.preferences
            .getInt(usageKey(first), 0).toLong()
        val secondCount = flipboardManager.preferences
            .getInt(usageKey(second), 0).toLong()
        return if (firstCount <= 0 && secondCount <= 0) {
            first.label.compareTo(second.label)
        } else {
            secondCount.compareTo(firstCount)
        }
    }

    /**
     * Account-backed targets (an Account in the tag) are keyed by user id, and others by activity
     * class name. For example, an account with userid 42 gives "times_used_compose_42".
     */
    private fun usageKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val tag = activityInfo.tag
        val name: String
        if (tag is Account) {
            name = "compose_" + tag.userid
        } else {
            name = activityInfo.componentName.className
        }
        return "times_used_" + name
    }

    /**
     * Adds one to the stored pick count each time a target is chosen, so it sorts earlier in later
     * sheets; apply writes the preference asynchronously.
     */
    private fun recordUsage(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val key = usageKey(activityInfo)
        val count = flipboardManager.preferences
            .getInt(key, 0)
        flipboardManager.preferences.edit()
            .putInt(key, count + 1).apply()
    }

    /**
     * Opens the reflip screen only when the item has a source URL; otherwise it shows the
     * flip_error_generic toast. Any target other than the app's own service id counts as external.
     * Attribution uses the author section title or the source domain, and the plain text falls
     * back to the primary item's.
     */
    private fun startShareActivity(activity: FlipboardActivity, targetServiceId: String, section: Section?,
                                   item: FeedItem, navFrom: String, reflip: Boolean) {
        if (item.sourceURL != null) {
            val sourceURL = item.sourceURL
            val isExternalService = targetServiceId != "flipboard"
            val imageUrl = item.availableImage?.getLargestAvailableUrl()
            val strippedTitle = item.strippedTitle
            val attributionImageUrl = item.flipAttributionItem?.authorImage?.getLargestAvailableUrl()
            val attributionName = item.flipAttributionItem?.authorDisplayName
            val attribution = ArticleTextFormatter.buildAttribution(activity,
                item.authorSectionLink?.title ?: item.sourceDomain, item.authorDisplayName)
            activity.startActivity(ItemFlipPresenter.createReflipIntent(activity, section, item, reflip, sourceURL,
                targetServiceId, isExternalService, imageUrl, strippedTitle, attributionImageUrl, attributionName,
                attribution, item.type, item.plainText ?: item.primaryItem.plainText, item.socialActivityId,
                item.service, item.dateCreated, navFrom))
        } else {
            AndroidUtils.showShortToastRes(activity, R.string.flip_error_generic)
        }
    }

    /** Whether [commentary] was written on the app's own service (only those can be voted on). */
    @JvmStatic
    @JvmName("isFlipboardServiceComment")
    fun isFlipboardComment(commentary: Commentary): Boolean =
        commentary.service?.equals("flipboard", ignoreCase = true) ?: false

    /**
     * True only when all of these hold: the user has an account on the app's service, the comment
     * came from that service (ignoring case), it has an id, and it is not the user's own. A null
     * service means not reportable; a null userid counts as not the user's.
     */
    @JvmStatic
    fun canReportComment(commentary: Commentary): Boolean {
        val isFlipboardCommentary = commentary.service
            ?.equals("flipboard", ignoreCase = true) ?: false
        val isMyCommentary = commentary.userid
            ?.equals(flipboardManager.currentUser.userId) ?: false
        return !flipboardManager.currentUser.isFlipboardAccountMissing
            && isFlipboardCommentary && commentary.id != null
            && !isMyCommentary
    }

    /**
     * Likes or unlikes optimistically: the primary item is marked first, and resultCallback
     * reverts the mark on error or relogin before delegating to failureCallback. On success it
     * submits the usage event, logs any ad like metric and adjusts the local like count. The
     * past-tense toast shows only when liking and the service supplies a title.
     */
    @JvmStatic
    fun performLike(service: ConfigService, contentItem: FeedItem, like: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        val alertTitle = service.pastTenseLikeAlertTitle()
        if (like && alertTitle != null) {
            flipboardManager.runOnUiThread {
                AndroidUtils.showShortToast(activity, alertTitle)
            }
        }
        // Lets resultCallback forward to failureCallback; the reference is filled right after the
        // handler is built and before any request is sent.
        val failureRef: AtomicReference<ServiceReloginHandler>

        val failureCallback = object : ServiceReloginHandler() {
            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun onSuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    // The log tag is the bare main tag for the main logger, and otherwise the main
                    // tag followed by this logger's name.
                    Log.i(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "successful " + (if (like) "like" else "unlike") + ", obj: " + obj)
                }
            }

            override fun onError(msg: String) {
                if (logger.isEnabled) {
                    Log.w(if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "failed to " + (if (like) "like" else "unlike") + " item: " + msg)
                }
                // The failure notice is launched in the activity's lifecycleScope, which runs on
                // the main thread and is cancelled if the activity is destroyed.
                activity.lifecycleScope.launch(block = LikeFailureNotifier(activity, service, like))
            }

        }
        failureRef = AtomicReference(failureCallback)

        val primary = contentItem.primaryItem
        // Marking the item before the request gives immediate feedback; every failure path below
        // sets it back to !like.
        primary.setLiked(like)
        val resultCallback = object : ServiceReloginHandler() {
            override fun getActivity(): FlipboardActivity {
                return activity
            }

            override fun showServiceRelogin(service: String, errorMessage: String) {
                primary.setLiked(!like)
                failureRef.get()?.showServiceRelogin(service, errorMessage)
            }

            override fun onSuccess(obj: Map<String, Any>) {
                UsageEventFactory.create(UsageEvent.EventCategory.item,
                    if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section,
                    contentItem,
                    contentItem.service)
                    .apply {
                        // For section items, the section's remote id is recorded in the method
                        // field of the usage event.
                        if (contentItem.isSection) set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                        set(UsageEvent.CommonEventData.nav_from, navFrom)
                    }
                    .submit(true)
                val ad = contentItem.adMetricValues
                if (like && ad != null) {
                    FeedAdManager.logAdMetricFlag(ad.like, contentItem.flintAd, true, false)
                }
                FlipboardManager.instance.currentUser.adjustLocalLikeCount(like)
                failureRef.get()?.onSuccess(obj)
            }

            override fun onError(msg: String) {
                primary.setLiked(!like)
                failureRef.get()?.onError(msg)
            }

        }
        val user = FlipboardManager.instance.currentUser
        FlipboardManager.instance.ioHelper.likeItem(user, like, section, primary, resultCallback)

    }

    /**
     * Flips the primary item's like state. Offline, it re-sets the current state, undoing any UI
     * flip, and shows a toast. An unlike the service cannot do gets an error dialog and stays
     * liked. With no account, an unlike just clears the flag locally, while a like asks the user
     * to log in first.
     */
    @JvmStatic
    fun toggleLike(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val primary = contentItem.primaryItem
        val liked = primary.isLiked
        val shouldLike = !liked
        val service = flipboardManager.getConfigServiceOrDefault(primary.socialServiceName())
        if (!FlipboardManager.instance.networkManager.isEnabled) {
            primary.setLiked(liked)
            activity.lifecycleScope.launch {
                AndroidUtils.showShortToastRes(activity, R.string.network_not_available)
            }
            return
        }
        if (!shouldLike && !primary.canUnlike(service)) {
            val dialog = AlertDialogFragment()
            dialog.setTitleRes(R.string.unlike_error_title)
            dialog.setMessageText(StringFormatter.format(activity.getString(R.string.unlike_error_unsupported_format), service.name))
            dialog.setPositiveButtonRes(R.string.ok_button)
            dialog.show(activity.supportFragmentManager, "error_like")
            primary.setLiked(true)
            return
        }

        if (flipboardManager.currentUser.findAccountByService(service.id) == null) {
            if (!shouldLike){
                primary.setLiked(false)
                return
            }
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.login_alert_title)
            alert.setMessageText(SocialCardHelper.getLoginAlertMessage(activity, service))
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setPositiveButtonRes(R.string.ok_button)
            alert.setCallbacks(object : DialogCallback() {
                override fun onConfirm(dialog: DialogFragment) {
                    // For the app's own service, confirming opens the profile screen instead of a
                    // service login, and performLike is not called from here.
                    if (service.id == "flipboard") {
                        IntentLauncher.openProfile(activity, navFrom)
                    } else {
                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", service.id)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")

                        activity.startActivityWithCallback(intent, 201) { _, resultCode, _ ->
                            if (resultCode == Activity.RESULT_OK) {
                                performLike(service, contentItem, shouldLike, activity, section, navFrom)
                            } else {
                                // Any login result other than RESULT_OK, as well as cancelling or
                                // dismissing the dialog, puts the like state back to what it was
                                // before the toggle.
                                primary.setLiked(!shouldLike)
                            }
                        }
                    }
                }

                override fun onCancel(dialog: DialogFragment) {
                    primary.setLiked(!shouldLike)
                }

                override fun onDismiss(dialog: DialogFragment) {
                    primary.setLiked(!shouldLike)
                }

            })
            alert.show(activity.supportFragmentManager, "login")
        } else {
            performLike(service, contentItem, shouldLike, activity, section, navFrom)
        }
    }

    /**
     * Toggles the like through accountService. Pending account details send the user to login and
     * then retry. In a community feed, non-members get a join prompt instead. Items without a
     * socialActivityId are logged as an exception and left unchanged.
     */
    @JvmStatic
    fun updateLike(activity: FlipboardActivity, section: Section, contentItem: FeedItem, navFrom: String, view: View?,
                   service: String? = contentItem.service, fromDoubleTap: Boolean = false) {
        if (SignInManager.hasPendingAccountDetails) {
            AccountLoginActivity.startForResult(activity, navFrom, TopicItem(null)) { result ->
                if (result.isSignUpOrLoginCompleted) {
                    updateLike(activity, section, contentItem, navFrom, view, service)
                }
            }
        } else {
            if (section.isCommunityFeed && !section.meta.isMember) {
                GroupJoinPrompt.showJoinPrompt(activity, section, navFrom)
                return
            }
            val socialActivityId = contentItem.socialActivityId
            if (socialActivityId == null) {
                CrashlyticsLogger.logException(IllegalStateException("Cannot like/unlike an item without oid"),
                    "section: " + section.remoteId + ", item: " + BinaryDecoder.describe(contentItem))
                return
            }
            // like is the opposite of the item's current state on service, so a liked item becomes
            // an unlike request.
            val like = !contentItem.isLikedOnService(service)
            if (like && view != null) {
                showFollowSnackbar(activity, contentItem, view)
            }
            // The request is fire-and-forget through an empty observer; an error launches
            // LikeUnlikeCoroutine in the activity's lifecycleScope with the intended state.
            FlipboardManager.instance.accountService
                .setItemLiked(contentItem, section, socialActivityId, like, service, navFrom, fromDoubleTap)
                .doOnError { _ ->
                    activity.lifecycleScope.launch(block = LikeUnlikeCoroutine(activity, like))
                }
                .subscribe(DisposableObserver())

            // The ad like metric is logged only if the item now reads as liked on the service and
            // has both a flint ad and a like metric.
            if (contentItem.isLikedOnService(service)) {
                val flintAd = contentItem.flintAd
                val ad = contentItem.metricValues
                if (flintAd != null && ad != null && ad.like != null) {
                    FeedAdManager.logAdMetricFlag(ad.like, flintAd, true, false)
                }
            }
        }
    }

    /**
     * Unlike the static check above, this one resolves the service through the config, so the id
     * must be the app's own, and it also requires the user to hold an account on it. voteComment2
     * uses it to choose between voting and a join prompt.
     */
    fun Commentary.isFlipboardComment(): Boolean {
        val manager = flipboardManager
        val id = manager.getConfigServiceOrDefault(this.service).id
        return manager.currentUser.findAccountByService(id) != null
            && id == "flipboard"
    }

    interface FlagCommentListener {
        fun onFlag()
    }

    /**
     * Asks for confirmation before flagging; what confirming does is left to
     * CommentRemoveCallback, which gets the comment, section, item, view and listener.
     */
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, supportFragmentManager: FragmentManager, onFlagCommentListener: FlagCommentListener, view: View) {
        val alert = AlertDialogFragment()
        alert.setTitleRes(R.string.are_you_sure)
        alert.setMessageRes(R.string.report_author_alert_message)
        alert.setNegativeButtonRes(R.string.cancel_button)
        alert.setPositiveButtonRes(R.string.flag_inappropriate)
        alert.setCallbacks(CommentRemoveCallback(comment, section, item, view, onFlagCommentListener))
        alert.show(supportFragmentManager, "flag_comment")
    }

    /**
     * Sends the flag request on the IO scheduler, tied to view through DisposableUtils.bindTo, and
     * mutes the comment's author locally straight away without waiting for the server.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, view: View) {
        val request = FlipboardManager.instance.accountService
            .flagComment(section, item, comment.id, comment.userid, "reportComment")
            .subscribeOn(Schedulers.io())
        DisposableUtils.bindTo(request, view).subscribe(DisposableObserver())
        muteCommentAuthor(comment)
    }

    fun reportCommentAuthor(commentId: String?, authorUsername: String?, authorId: String?, authorDisplayName: String?,
                            section: Section, item: FeedItem, view: View) {
        // Nothing is sent or muted unless both the comment id and the author id are known.
        if (commentId != null && authorId != null) {
            val request = FlipboardManager.instance.accountService
                .flagComment(section, item, commentId, authorId, "reportComment")
                .subscribeOn(Schedulers.io())

            DisposableUtils.bindTo(request, view).subscribe(DisposableObserver())
            muteAuthor(authorUsername, authorId, authorDisplayName)
        }
    }

    /**
     * Shortens the section URL and passes each result to ReshareLinkHandler; the response is not
     * otherwise observed.
     */
    fun refreshSectionInfo(activity: FlipboardActivity, section: Section, navFrom: String) {
        FlipboardManager.instance.accountService.shortenSectionUrl(activity, section.remoteId, section.title, section.imageUrl, false, null)
            .doOnNext(ReshareLinkHandler(section, activity, navFrom))
            .subscribe(DisposableObserver())
    }

    /**
     * Mutes one author for the current user; the service defaults to the app's own when the caller
     * gives none.
     */
    fun muteAuthor(authorUsername: String?, authorID: String?, authorDisplayName: String?, serviceName: String = "flipboard") {
        val author = UserState.MutedAuthor()
        author.authorUsername = authorUsername
        author.authorDisplayName = authorDisplayName
        author.authorID = authorID
        author.serviceName = serviceName
        FlipboardManager.instance.currentUser.muteAuthors(listOf(author))
    }

    /**
     * Same as muteAuthor but takes every field, including the service name, from the comment as it
     * is.
     */
    private fun muteCommentAuthor(commentary: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = commentary.authorUsername
        author.authorDisplayName = commentary.authorDisplayName
        author.authorID = commentary.userid
        author.serviceName = commentary.service
        FlipboardManager.instance.currentUser.muteAuthors(Arrays.asList(author))
    }

    /**
     * Collects one labelled action per share option. Exactly one action runs at once with no
     * dialog, and several are shown as a list dialog. Only the primary share button is added here,
     * and only when the service gives it a title; without one, the call does nothing.
     */
    fun showShareButtonChooser(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        val service = flipboardManager
            .getConfigServiceOrDefault(item.service)

        val titles = ArrayList<String>()
        val callbacks = ArrayList<DialogInterface.OnClickListener>()
        val resultCallback = ShareResultCallback(item, section, service, navFrom, act)

        val buttonTitle = service.primaryShareButtonTitle()
        if (buttonTitle != null) {
            titles.add(buttonTitle)
            callbacks.add { _, _ ->
                flipboardManager.ioHelper.shareItem(FlipboardManager.instance
                    .currentUser, section, item, resultCallback)
            }
        }

        if (callbacks.size == 1) {
            // The action's lambda ignores both arguments, so a null dialog and index 0 are enough.
            callbacks[0].onClick(null, 0)
        } else if (titles.size > 1) {
            val dialogFragment = AlertDialogFragment()
            dialogFragment.setItems(titles.toTypedArray<CharSequence>())
            dialogFragment.setCallbacks(OptionClickCallback(callbacks))
            dialogFragment.show(act.supportFragmentManager, "choose")
        }
    }

    fun promoteToCover(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData,
                       navFrom: String) {
        // The cover request is sent with PromoteCoverCallback, and the section shows the item as
        // its cover right away without waiting for the response.
        MagazineActions.setMagazineCover(section, item, PromoteCoverCallback(section, navMethod, navFrom))
        section.setMainItemOnCover(item)
    }

    fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Removal and its follow-up are handled by MagazineActions and RemoveFromMagazineCallback.
        MagazineActions.removeItemFromMagazine(section, item, RemoveFromMagazineCallback(section, item, activity))
    }

    /**
     * Builds a section-type FeedItem to share the magazine. Its feed type is "bundle" when the
     * section has an NGL feed config, else the section's own type. Its description comes from the
     * NGL header or else the TOC reference. If the section meta has no source URL, the section URL
     * is shortened first and the sheet opens with the result.
     */
    fun showAddedToMagazine(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int) {
        val title = section.title
        val item = FeedItem()
        item.type = "section"
        item.feedType = if (section.nglFeedConfig != null) "bundle" else section.sectionType()
        item.title = title

        item.description = section.nglFeedConfig?.headerDescription ?: section.tocSectionRef.description

        val itemImage = section.meta.sourceURL

        if (itemImage != null) {
            item.sourceURL = itemImage
            showShareSheet(activity, item, section, navFrom, titleRes)
        } else {
            val request = FlipboardManager.instance.accountService.shortenSectionUrl(activity,
                section.remoteId,
                title,
                section.imageUrl,
                false,
                null).doOnNext(SourceUrlConsumer(item, activity, section, navFrom, titleRes))
            // The shortening request is tied to the activity through DisposableUtils.bindTo before
            // it is subscribed.
            DisposableUtils.bindTo(request, activity).subscribe(DisposableObserver())
        }
    }

    /**
     * Shown when someone without an account on the app's service tries to vote; confirming starts
     * account login.
     */
    fun promptJoinToVote(activity: FlipboardActivity) {
        val alert = AlertDialogFragment()
        alert.setTitleRes(R.string.login_alert_title_join)
        alert.setMessageRes(R.string.login_alert_required_to_vote_comment)
        alert.setNegativeButtonRes(R.string.cancel_button)
        alert.setPositiveButtonRes(R.string.ok_button)
        alert.setCallbacks(SocialCardDialogListener(activity))
        alert.show(activity.supportFragmentManager, "login")
    }

    /**
     * Asks before muting a profile; only the positive button removes the section link.
     */
    fun confirmMuteUser(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val alert = AlertDialogFragment()
        alert.setTitleRes(R.string.show_less_mute_user)
        alert.setMessageText(StringFormatter.format(activity.resources.getString(R.string.confirm_mute_user_optional_msg_format), profileSectionLink.title))
        alert.setNegativeButtonRes(R.string.cancel_button)
        alert.setPositiveButtonRes(R.string.hide_confirm_button)
        alert.setCallbacks(SectionLinkDialogListener(profileSectionLink))
        alert.showOn(activity, "mute_profile")
    }

    /**
     * Returns silently when the activity is null or not resumed, and logs an exception for a null
     * item. Otherwise it submits a tap_share usage event and opens a picker of text/plain send
     * targets, filtered by package and ordered by past use. Unless dimBackground is false, it dims
     * the content until the sheet hides.
     */
    fun showShareSheet(activity: FlipboardActivity?, item: FeedItem?, section: Section?, navFrom: String,
                       titleRes: Int = R.string.share_button, dimBackground: Boolean = true,
                       attributed: Boolean = false) {
        if (activity == null || !activity.isResumed) {
            return
        }

        if (item != null) {
            val eventCategory = if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
            val event = UsageEventFactory.create(eventCategory, UsageEvent.EventAction.tap_share, section, item, null)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()

            // Package names that the filter below removes from the picker.
            val BLACKLIST = mutableListOf(
                "flipboard.app",
                "flipboard.internal",
                "flipboard.app.debug",
                "flipboard.cn",
                "flipboard.cn.internal",
                "flipboard.cn.internal.debug",
                "com.android.bluetooth",
                "com.android.nfc"
            )
            val servicesWithAccounts = flipboardManager.servicesWithAccounts.size
            val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(servicesWithAccounts)

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // FLAG_ACTIVITY_NEW_DOCUMENT opens the chosen target as its own document in the
            // recents list instead of inside this task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_DOCUMENT

            val sheet = IntentPickerSheetView(activity, intent, titleRes) { picked: IntentPickerSheetView.ActivityInfo ->
                recordUsage(picked)

                var sourceURL = item.sourceURL
                // A null or empty source URL shows the share error toast and logs an exception.
                // The ad metric and the sheet dismissal below still run in that case.
                if (!TextUtils.isEmpty(sourceURL)) {
                    // Only section items whose URL contains the given host get tracking
                    // parameters. A URL that HttpUrl cannot parse is left unchanged. Sections
                    // whose remoteId starts with "auth/", ignoring case, get
                    // utm_medium=curator_share; others get share.
                    if (item.isSection && sourceURL != null && sourceURL.contains("app.example")) {
                        val url = sourceURL.toHttpUrlOrNull()
                        val isCurator = section
                            ?.remoteId
                            ?.startsWith("auth/", ignoreCase = true)
                            ?: false
                        if (url != null) {
                            // Tag shared section links with share tracking parameters
                            val taggedUrl = url.newBuilder()
                                .setQueryParameter("from", "share")
                                .setQueryParameter("utm_source", "flipboard")
                                .setQueryParameter("utm_medium", if (isCurator) "curator_share" else "share")
                                ?.toString()
                            if (taggedUrl != null) {
                                sourceURL = taggedUrl
                            }
                        }
                        // The tagged URL is written back to the item, so ShareHelper, and anything
                        // that reads this item later, sees it.
                        item.sourceURL = sourceURL
                    }
                    // The picked activity's concrete intent goes to ShareHelper, and a
                    // non-cancelable indeterminate progress wraps the request until it finishes.
                    ShareHelper.shareItem(activity, section, item, picked.getConcreteIntent(intent), navFrom, attributed)
                        .compose(activity.createProgressBuilder().setIndeterminate(true).setCancelable(false).build())
                        .doOnError(ShareErrorConsumer(activity))
                        .subscribe(DisposableObserver())
                } else {
                    AndroidUtils.showShortToastRes(activity, R.string.share_error_title)
                    CrashlyticsLogger.logException(IllegalArgumentException("Source URL is null when trying to share"),
                        "Opened from " + navFrom + "\n\n" + BinaryDecoder.describe(item))
                }
                val flintAd = item.flintAd
                val ad = item.metricValues
                if (flintAd != null && ad != null && ad.share != null) {
                    FeedAdManager.logAdMetricFlag(ad.share, flintAd, true, false)
                }
                activity.bottomSheetLayout.dismissSheet()
            }
            sheet.setFilter { activityInfo ->
                !BLACKLIST.contains(activityInfo.componentName.packageName)
            }
            sheet.setMixins(mixins)
            sheet.setSortMethod(packageComparator)
            sheet.setLayoutParams(FrameLayout
                .LayoutParams(if (FlipboardManager.instance.isTablet) ViewGroup.LayoutParams.WRAP_CONTENT
                else ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT))
            val layout = activity.bottomSheetLayout
            // Peek translation is half the layout height, so the sheet first opens halfway up.
            layout.setPeekSheetTranslation((layout.height / 2).toFloat())
            activity.bottomSheetLayout.showWithSheetView(sheet)
            // The background is captured before dimming so the hidden listener can put it back.
            val originalBackground = activity.contentContainer.background
            if (dimBackground) {
                val background = ColorDrawable(
                    AndroidUtils.resolveThemeColor(activity,
                        R.attr.backgroundDefault))
                activity.contentContainer.background = background
            }
            // The listener is added even without dimming; in that case it only unregisters itself.
            activity.bottomSheetLayout.addOnSheetStateChangeListener(BottomSheetHiddenListener(dimBackground, activity, originalBackground))
        } else {
            CrashlyticsLogger.logException(IllegalArgumentException("Item is null when trying to share using intent"))
        }
    }

    /**
     * Report, flag and mute-and-block flows behind confirmation dialogs.
     */
    object ModerationHelper {
        /**
         * Reports the user on the IO scheduler and observes on the main thread. ReportSuccessCheck
         * checks each result, a snackbar confirms completion, and SocialErrorToast handles errors.
         * The author is muted locally at once, whatever the report's outcome, with the section
         * title standing in for a missing name.
         */
        internal fun muteAndBlock(authorID: String, section: Section, activity: FlipboardActivity, authorName: String?) {
            FlipboardManager.instance.accountService.apiService
                .reportUser(authorID, section.remoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(ReportSuccessCheck)
                .doOnComplete {
                    SnackbarHelper.showMessageRes(activity.contentContainer, activity,
                        R.string.hidden_item_text_marked_inappropriate, null)
                }
                .doOnError(SocialErrorToast(activity))
                .subscribe(DisposableObserver())
            val author = UserState.MutedAuthor()
            author.authorID = authorID
            author.authorUsername = if (authorName == null) section.title else authorName
            author.serviceName = "flipboard"
            FlipboardManager.instance.currentUser.muteAuthors(listOf(author))
        }

        /**
         * Confirms before flagging; FlagDialogCallbacks gets hideAfterFlag, the item, section,
         * type and both listeners to act on the choice.
         */
        fun flagInappropriate(activity: FlipboardActivity, section: Section?, item: FeedItem, type: String,
                              hideAfterFlag: Boolean, firstListener: View.OnClickListener?, secondListener: View.OnClickListener?) {
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.flag_inappropriate_confirm_title)
            alert.setMessageRes(R.string.flag_inappropriate_confirm_message)
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setPositiveButtonRes(R.string.flag_inappropriate)
            alert.setCallbacks(FlagDialogCallbacks(hideAfterFlag, item, section, type, firstListener, secondListener))
            alert.show(activity.supportFragmentManager, "flag")
        }

        /**
         * Confirms before reporting; ReportConfirmCallback receives the user id, section, activity
         * and name for the confirmed action.
         */
        fun reportUser(activity: FlipboardActivity, userId: String, authorName: String?, section: Section) {
            val alert = AlertDialogFragment()
            alert.setTitleRes(R.string.are_you_sure)
            alert.setMessageText(activity.resources.getString(R.string.report_author_alert_message))
            alert.setNegativeButtonRes(R.string.cancel_button)
            alert.setPositiveButtonRes(R.string.flag_inappropriate)
            alert.setCallbacks(ReportConfirmCallback(userId, section, activity, authorName))
            alert.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
        }
    }

    /**
     * Same as blockAuthorOrToggle.
     */
    fun toggleBlock(section: Section, activity: FlipboardActivity) = blockAuthorOrToggle(section, activity)

    /**
     * Does nothing for a section without an author id. The request is picked from the current
     * state, unblock when blocked and block otherwise. Unblocking is sent at once, while blocking
     * waits for the user to confirm through ResultDialogListener.
     */
    fun blockAuthorOrToggle(section: Section, activity: FlipboardActivity) {
        val authorId = section.authorId ?: return

        val request = (if (section.isBlockedAuthor)
            FlipboardManager.instance.accountService.apiService.unblockUsers(
            listOf(authorId), "flipboard")
        else
            FlipboardManager.instance.accountService.apiService.blockUsers(
            listOf(authorId), "flipboard")).subscribeOn(Schedulers.io())

        val disposable = DisposableUtils.bindTo(request, activity)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete { section.setBlockingAuthor(!section.isBlockedAuthor) }
            .doOnError(ComposeUploadErrorConsumer(activity))

        // Unblocking needs no confirmation, so the request is subscribed here and no dialog is
        // shown.
        if (section.isBlockedAuthor) {
            disposable.subscribe(DisposableObserver())
            return
        }

        val alert = AlertDialogFragment()
        alert.setTitleText(activity.getString(R.string.block_user_alert_title, section.authorName))
        alert.setMessageText(activity.resources.getString(R.string.block_user_alert_message))
        alert.setNegativeButtonRes(R.string.block_user_cancel_button)
        alert.setPositiveButtonRes(R.string.block_user_confirm_button)
        alert.setCallbacks(ResultDialogListener(disposable))
        alert.showOn(activity, "block")
    }

    fun openUriExternally(context: Context, uri: Uri) {
        val intent: Intent
        // Hosts ending in the given domain get a main selector for the browser category instead of
        // a plain VIEW intent, so a browser opens the URI rather than whichever app handles that
        // host.
        if (uri.host?.endsWith("app.example") == true) {
            intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN,
                Intent.CATEGORY_APP_BROWSER)
        } else {
            intent = Intent(Intent.ACTION_VIEW)
        }
        intent.data = uri
        // EXTRA_APPLICATION_ID lets the browser reuse one window for this app, and
        // EXTRA_CREATE_NEW_TAB asks for a new tab.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard")
        intent.putExtra(Browser.EXTRA_CREATE_NEW_TAB, true)
        context.startActivity(intent)
    }

    /**
     * Does nothing when item or its source URL is null; otherwise it prefers the first entry of
     * item.urls and falls back to sourceURL.
     */
    fun openItemSource(activity: FlipboardActivity, item: FeedItem?) {
        var itemSource: String? = null
        if (item?.sourceURL != null) {
            itemSource = item.urls?.firstOrNull() ?: item.sourceURL

            val uri = Uri.parse(itemSource)
            openUriExternally(activity, uri)
        }
    }

    /**
     * Votes only on comments that pass the isFlipboardComment extension, sending the vote's enum
     * name. The success and failure lambdas are invoked through SuccessActionHandler and
     * FailureActionHandler; any other comment prompts the user to join instead.
     */
    fun Commentary.voteComment2(activity: FlipboardActivity, vote: Commentary.CommentVote,
                                onFailureToVote: () -> Unit, onSuccess: () -> Unit) {
        if (isFlipboardComment()) {
            FlipboardManager.instance.accountService.apiService
                .voteItem(this.id, vote.name).subscribeOnIoThread()
                .doOnNext(SuccessActionHandler(onSuccess))
                .doOnError(FailureActionHandler(onFailureToVote))
                .subscribe(DisposableObserver())
        } else {
            promptJoinToVote(activity)
        }
    }

    /**
     * A null userId is ignored. The block request runs on the IO scheduler tied to view, its
     * result is ignored, and no local blocked state is updated.
     */
    fun blockUser(userId: String?, service: String, view: View) {
        if (userId == null) {
            return
        }
        DisposableUtils.bindTo(FlipboardManager.instance.accountService.apiService
            .blockUsers(listOf(userId), service)
            .subscribeOn(Schedulers.io()), view)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(DisposableObserver())
    }
}

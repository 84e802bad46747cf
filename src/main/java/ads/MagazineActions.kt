/*
 * Builds the magazine action sheets and dialogs: options, settings, privacy, delete, add to or
 * remove from home, and the creator chooser. It also runs the server requests behind them and
 * reports each outcome as a usage event. A typical path starts at showMagazineOptions, which adds
 * items that lead to showMagazineSettingsMenu, showPrivacyDialog, resetMagazineCover or
 * showDeleteMagazineDialog. Requests are Rx streams that show a progress dialog, log success as 1
 * and failure as 0 through logEditEvent, and dismiss the dialog in doFinally.
 * fetchMatchedSmartMagazine turns errors into an empty result, so openSmartMagazine and
 * sendContributorInvitation always get a value to handle.
 */
package ads

import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.ads2.ActionSheet
import app.ads2.IntentLauncher
import app.ads2.MagazineActions
import app.customfeed.CustomFeedPresenter
import app.zenrenor.CreateMagazinePresenter
import app.settings.FeatureSettingsFragment
import app.usage.UsageEventFactory
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionActionDispatcher
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionNavigationArgs
import flipboard.gui.section.SheetOptions
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.UserStateException
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.TargetId
import flipboard.util.FlipLog
import flipboard.util.SocialHelper
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import io.reactivex.rxjava3.core.Observable
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import dialogs.ProgressDialogFragment
import rx.DisposableObserver
import rx.DisposableUtils
import util.Optional2

/** The magazine actions callers write as `MagazineActions.x(..)`. */
object MagazineActions {
val EDIT_DESCRIPTION_RES_ID = flipboard.core.R.string.magazine_editing_edit_description

/**
 * Submits a magazine edit event for the section. Every caller in this file passes success as 1 for
 * a completed request and 0 for a failed one.
 */
internal fun logEditEvent(section: Section, type: EventDataType, method: MethodEventData?, navFrom: String, success: Int) {
    UsageEventFactory.createSectionEvent(EventCategory.magazine, EventAction.edit, section)
            .set(CommonEventData.type, type)
            .set(CommonEventData.method, method)
            .set(CommonEventData.nav_from, navFrom)
            .set(CommonEventData.success, success)
            .submit()
}

/**
 * Reports the number of section items that are not isSelreDex, not the full list size. For
 * example, 5 items with 2 flagged give number_items = 3.
 */
internal fun logMagazineView(section: Section) {
    UsageEvent.create(EventAction.click, EventCategory.general)
            .set(CommonEventData.type, section.feedType)
            .set(CommonEventData.method, MethodEventData.magazine_view)
            .set(CommonEventData.number_items, section.items.filter { !it.isSelreDex }.size)
            .set(CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * The edit item appears only when the user has a magazine with this section's magazine target and
 * that magazine's author uid is the current user's uid. Share appears only when the caller asks
 * for it and the section is a public magazine. The home and delete items come from
 * addSectionMenuItems.
 */
internal fun showMagazineOptions(flipboardActivity: FlipboardActivity, section: Section, showShare: Boolean, navMethod: MethodEventData, navFrom: String) {
    val context = flipboardActivity
    val magazineSection = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
    ActionSheet.create(context).apply {
        if (magazineSection != null && magazineSection.author?.userid == FlipboardManager.instance.user.uid) {
            this.addItem(StringFormatter.format(context.getString(flipboard.core.R.string.action_sheet_edit_section_format), magazineSection.title)) {
                showMagazineSettingsMenu(context, section, magazineSection, navMethod, navFrom)
            }
        }
        if (showShare && section.isPublicMagazine) {
            this.addActionResId(flipboard.core.R.string.share_button) {
                SectionActionDispatcher.dispatchShare(SectionNavigationArgs(context, section, "magazine_header"), SheetOptions.SectionSheetOptions(section))
            }
        }
        this.addSectionMenuItems(context, section, navMethod, navFrom)
        val federatedHandle = section.meta.magazineFederatedName
        if (federatedHandle != null) {
            // The label drops a leading "@", but the clipboard gets the full handle. For example,
            // "@name" is shown as "name" and copied as "@name".
            this.addItem(context.getString(flipboard.core.R.string.federated_handle_copy), federatedHandle.removePrefix("@"),
                    icon = AndroidUtils.instance.getDrawableOrThrow(context, flipboard.core.R.drawable.ic_service_fediverse)) {
                AndroidUtils.copyToClipboard(context, federatedHandle)
            }
        }
        this.show()
    }
}

internal fun showDeleteFailedToast(activity: FlipboardActivity) {
    AndroidUtils.showShortToastRes(activity, flipboard.core.R.string.flip_error_delete_failed)
}

/**
 * The flag is shared by the two response handlers and the doFinally block. If it is true when the
 * request ends, a failed privacy edit (success 0) is logged.
 */
internal fun showPrivacyDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val privacyChangeFailed = Ref.BooleanRef()
    val sheet = ActionSheet.create(flipboardActivity)
    val view = sheet.inflateLayout(flipboard.core.R.layout.privacy_item)
    val privacyToggle = view.findViewById<SwitchCompat>(flipboard.core.R.id.magazine_action_privacy_toggle)
    // The switch means "private", so it starts as the opposite of the current visibility. A
    // visible magazine starts unchecked.
    privacyToggle.isChecked = magazine.isMagazineVisible.not()
    privacyToggle.setOnCheckedChangeListener { button, _ ->
        // The toggle shows "private", so it only equals the visibility after the user flipped it
        if (magazine.isMagazineVisible != privacyToggle.isChecked) {
            return@setOnCheckedChangeListener
        }
        val progressDialog = ProgressDialogFragment()
        progressDialog.setMessageRes(flipboard.core.R.string.editing_magazine_progress_text)
        progressDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
        // A checked switch asks for a private magazine. The title, description (empty when null)
        // and contributor setting are sent unchanged, so only the visibility key differs from the
        // stored values.
        val visibility = if (button.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
        FlipboardManager.instance.accountService.apiService.editMagazine(magazine.magazineTarget,
                visibility.key,
                magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)
                .observeOnMainThread()
                .subscribeOnIoThread()
                .doOnNext(PrivacyEditResponseHandler(privacyChangeFailed, magazine, visibility, flipboardActivity, section, navMethod, navFrom))
                .doOnError(PrivacyEditErrorHandler(privacyChangeFailed, button, flipboardActivity))
                .doFinally {
                    if (privacyChangeFailed.element) {
                        logEditEvent(section, EventDataType.edit_privacy, navMethod, navFrom, 0)
                    }
                    // The dialog is dismissed only while the activity still runs. A result that
                    // arrives after the activity has stopped leaves the dialog untouched.
                    if (flipboardActivity.isRunning()) {
                        progressDialog.dismiss()
                    }
                }
                .subscribe(DisposableObserver())
    }
    sheet.addView(view)
    sheet.show()
}

/**
 * Owner-only settings sheet. The caller checks ownership before calling. Each item hands the same
 * section, magazine and navigation values to its own flow. Showing the sheet also logs a
 * settings-shown event and a magazine_settings enter event.
 */
internal fun showMagazineSettingsMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    val context = flipboardActivity
    ActionSheet.create(context).apply {
        this.addItem(context.getString(flipboard.core.R.string.edit_magazine_title)) {
            val editIntent = CreateMagazinePresenter.newEditIntent(context, section, magazine, navMethod, navFrom)
            context.startActivity(editIntent)
        }
        this.addItem(context.getString(flipboard.core.R.string.magazine_menu_edit_contributors)) {
            IntentLauncher.openSection(context, section.remoteId, navFrom)
        }
        this.addItem(context.getString(flipboard.core.R.string.action_sheet_reset_cover)) {
            resetMagazineCover(context, section, magazine, navMethod, navFrom)
        }
        this.addItem(context.getString(flipboard.core.R.string.magazine_menu_privacy)) {
            showPrivacyDialog(context, section, magazine, navMethod, navFrom)
        }
        this.addItem(context.getString(flipboard.core.R.string.action_sheet_delete_section), StringFormatter.format(context.getString(flipboard.core.R.string.action_sheet_delete_subtitle_format),
                section.title), subtitleColor = AndroidUtils.resolveThemeColor(context, flipboard.core.R.attr.textTertiary)) {
            // Passes the magazine's own target. The delete dialog then skips its default lookup by
            // remote id.
            showDeleteMagazineDialog(context, section, navMethod, navFrom, magazine.magazineTarget)
        }

        val federatedHandle = section.meta.magazineFederatedName
        if (federatedHandle != null) {
            this.addItem(context.getString(flipboard.core.R.string.federated_handle_copy), federatedHandle.removePrefix("@"),
                    icon = AndroidUtils.instance.getDrawableOrThrow(context, flipboard.core.R.drawable.ic_service_fediverse)) {
                AndroidUtils.copyToClipboard(context, federatedHandle)
            }
        }
        this.show()
    }
    SectionEventLogger.logSettingsShown(section, navFrom)
    UsageEvent.create(EventAction.enter, EventCategory.general)
            .set(CommonEventData.type, CommonEventData.magazine_settings)
            .set(CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * Extension used by both the options sheet and other section sheets. It offers remove-from-home or
 * add-to-home depending on whether the section is already a favorite. When isVisible is true, it
 * adds delete for sections the user owns.
 */
internal fun ActionSheet.addSectionMenuItems(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, isVisible: Boolean = true) {
    if (FavoritesManager.containsSection(section)) {
        addItem(flipboardActivity.getString(flipboard.core.R.string.action_sheet_remove_from_home),
                StringFormatter.format(flipboardActivity.getString(flipboard.core.R.string.action_sheet_remove_from_home_subtitle_format), section.title),
                subtitleColor = AndroidUtils.resolveThemeColor(flipboardActivity, flipboard.core.R.attr.textTertiary)) {
            val dialogFragment = AlertDialogFragment()
            dialogFragment.setTitle(flipboardActivity.getString(flipboard.core.R.string.action_sheet_remove_from_home))
            dialogFragment.setPositiveButton(flipboard.core.R.string.remove_button)
            dialogFragment.setNegativeButton(flipboard.core.R.string.cancel_button)
            // Removal happens only after the user confirms in the alert. Adding, in the else
            // branch, starts at once with no confirmation.
            dialogFragment.setCallback(RemoveFromHomeAction(section, flipboardActivity, navMethod, navFrom))
            dialogFragment.present(flipboardActivity, "remove_from_home")
        }
    } else {
        addActionResId(flipboard.core.R.string.action_sheet_add_to_home) {
            val done = FavoritesManager.addFavorite(section, "toc")
            // Runs the add-favorite stream through performMagazineRequest. That shows progress,
            // logs add_to_home with success 1 or 0, and shows an alert on failure.
            done.performMagazineRequest(flipboardActivity, "toc", section, EventDataType.add_to_home, navMethod, navFrom)
        }
    }
    if (isVisible) {
        // Board feeds always count as the user's own. Other sections count as owned only when the
        // user's magazine with the same target has the current user as author. A missing magazine
        // or author gives false.
        val isMine = if (section.isBoardFeed) {
            true
        } else {
            val magazineSection = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
            magazineSection?.author?.userid == FlipboardManager.instance.user.uid
        }
        if (isMine) {
            addItem(flipboardActivity.getString(flipboard.core.R.string.action_sheet_delete_section),
                    StringFormatter.format(flipboardActivity.getString(flipboard.core.R.string.action_sheet_delete_subtitle_format), section.title),
                    subtitleColor = AndroidUtils.resolveThemeColor(flipboardActivity, flipboard.core.R.attr.textTertiary)) {
                // Boards are deleted through BoardActions using the section's board id. Magazines
                // go through the confirmation dialog below.
                if (section.isBoardFeed) {
                    BoardActions.deleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom)
                } else {
                    showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}

/**
 * The default magazineTarget is computed at call time from the user's magazines by remote id, and
 * is null when no magazine matches. Nothing is deleted until the positive button is pressed.
 */
internal fun showDeleteMagazineDialog(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val deleteDialog = AlertDialogFragment()
    deleteDialog.setTitle(flipboardActivity.getString(flipboard.core.R.string.delete_section_alert_title))
    deleteDialog.setMessage(StringFormatter.format(flipboardActivity.getString(flipboard.core.R.string.delete_section_alert_message_format), section.title))
    deleteDialog.setPositiveButton(flipboard.core.R.string.delete_button)
    deleteDialog.setNegativeButton(flipboard.core.R.string.cancel_button)
    deleteDialog.setCallback(object : DialogCallback() {
        override fun onPositiveButtonClicked(dialog: DialogFragment) {
            super.onPositiveButtonClicked(dialog)
            val context = flipboardActivity
            // A null or empty target cannot be deleted, so the user only sees the delete-failed
            // toast.
            if (magazineTarget.isNullOrEmpty()) {
                showDeleteFailedToast(context)
            } else {
                // A favorite section is first removed from home, with a progress dialog.
                // DeleteSuccessHandler receives the target for the next step, and
                // DeleteErrorHandler handles failures. A section that is not a favorite goes
                // straight to deleteMagazine.
                if (FavoritesManager.containsSection(section)) {
                    val progressDialogFragment = ProgressDialogFragment().apply {
                        setMessageRes(flipboard.core.R.string.loading)
                    }
                    progressDialogFragment.present(context, " delete_magazine")
                    val done = FavoritesManager.removeFavorite(section, "profile")
                    // bindTo ties the stream to the activity. The progress dialog is dismissed in
                    // doFinally whether the removal succeeds, fails or is disposed.
                    DisposableUtils.bindTo(done.observeOnMainThread().subscribeOnIoThread(), context)
                            .doOnError(DeleteErrorHandler(section, navMethod, navFrom, context))
                            .doOnNext(DeleteSuccessHandler(section, navMethod, navFrom, context, magazineTarget))
                            .doFinally {
                                progressDialogFragment.dismiss()
                            }
                            .subscribe(DisposableObserver())
                } else {
                    MagazineActions.deleteMagazine(context, magazineTarget)
                }
            }
        }
    })
    deleteDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Finds the first board that links to a magazine with this remote id, compared with
 * Section.isSameRemoteId. It emits Optional2(null) when no board matches or when fetchBoards
 * fails, so subscribers never receive an error.
 */
fun fetchMatchedSmartMagazine(remoteId: String): Observable<Optional2<TocSection>> {
    return FlipboardManager.instance.accountService.fetchBoards()
            .observeOnMainThread()
            .subscribeOnIoThread()
            .map { boardsResponse -> Optional2(boardsResponse.results.firstOrNull { it.magazines.any { link -> Section.isSameRemoteId(remoteId, link.remoteid) } }) }
            .onErrorReturn { Optional2(null) }
}

/**
 * Returns the event without submitting it, so callers can add fields first. number_items is the
 * user's magazine count when the event is built. tap_count carries the description length, for
 * example 42 for a 42-character description.
 */
internal fun createMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?, magazineDescriptionLength: Int?): UsageEvent {
    return UsageEvent.create(EventAction.create, EventCategory.magazine).apply {
        set(CommonEventData.type, type)
        set(CommonEventData.magazine_id, magazineId)
        set(CommonEventData.magazine_name, magazineName)
        set(CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
        set(CommonEventData.success, success)
        set(CommonEventData.nav_from, navFrom)
        set(CommonEventData.tap_count, magazineDescriptionLength)
    }
}

/**
 * Extension that runs any magazine request with a loading dialog, which appears before the
 * subscription starts. Every emitted item logs one success event. An error logs a failure and,
 * when showError is true, shows an alert.
 */
internal fun Observable<*>.performMagazineRequest(activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String, showError: Boolean = true) {
    val progressDialogFragment = ProgressDialogFragment().apply {
        setMessageRes(flipboard.core.R.string.loading)
        present(activity, "loading")
    }
    DisposableUtils.bindTo(observeOnMainThread().subscribeOnIoThread(), activity)
            .doOnNext {
                logEditEvent(section, eventType, navMethod, navFrom, 1)
            }
            .doOnError {
                logEditEvent(section, eventType, navMethod, navFrom, 0)
                if (showError) {
                    // UserStateException gets the favorites-full alert. That alert holds a
                    // DeferredMagazineAction built from the same section, navigation and event
                    // values. All other errors get a generic try-again alert.
                    if (it is UserStateException) {
                        showFavoritesFullAlert(activity, section.title, DeferredMagazineAction(section, navFromForFavorite, activity, eventType, navMethod, navFrom, showError))
                    } else {
                        AlertDialogFragment().apply {
                            setTitleRes(flipboard.core.R.string.compose_upload_failed_title)
                            setMessageRes(flipboard.core.R.string.please_try_again_later)
                            present(activity, "error")
                        }
                    }
                }
            }
            .doFinally { progressDialogFragment.dismiss() }
            .subscribe(DisposableObserver())
}

/**
 * shortenSectionUrl emits a pair. Its first value is the invite link and its second is the
 * subject, and both are passed with the account name to SocialHelper.
 */
private fun postContributorInvite(activity: FlipboardActivity, accountName: String, magazineRemoteId: String, magazineTitle: String, partnerId: String?, magazineSmartId: String?, navFrom: String) {
    FlipboardManager.instance.accountService.shortenSectionUrl(activity, magazineRemoteId, magazineTitle, null, true, magazineSmartId).doOnNext {
        val inviteLink = it.first
        val subject = it.second
        SocialHelper.sendContributorInvite(activity, accountName, magazineTitle, inviteLink, subject, magazineRemoteId, partnerId, navFrom)
    }.subscribe(DisposableObserver())
}

/**
 * Shares with no partner id. The magazine's own remoteid and title go into the invitation.
 */
internal fun Magazine.shareMagazine(activity: FlipboardActivity, magazineRemoteId: String?, navFrom: String) {
    sendContributorInvitation(activity, remoteid, title, null, magazineRemoteId, navFrom)
}

/**
 * The chooser sheet appears only when custom feeds are enabled and not shown in the table of
 * contents. Otherwise the magazine creator opens directly with the same arguments.
 */
internal fun openMagazineCreator(activity: FlipboardActivity, isPrivate: Boolean, navFrom: String, initialTitle: String? = null) {
    if (FeatureSettingsFragment.isCustomFeedsEnabled() && FeatureSettingsFragment.isShowCustomFeedsInToc().not()) {
        ActionSheet(activity).run {
            // Locale.ROOT keeps the uppercase header the same on every device locale.
            this.addHeader(activity.getString(flipboard.core.R.string.custom_feeds_mvp_selector_title).uppercase(Locale.ROOT))
            this.addActionResId(flipboard.core.R.string.make_a_magazine_title, flipboard.core.R.string.make_a_magazine_for_collecting_subtitle) {
                val editIntent = CreateMagazinePresenter.createMagazineIntent(activity, isPrivate, navFrom, initialTitle)
                activity.startActivity(editIntent)
            }
            this.addActionResId(flipboard.core.R.string.custom_feeds_mvp_make_a_feed_title, flipboard.core.R.string.custom_feeds_mvp_make_a_feed_description) {
                CustomFeedPresenter.start(activity, navFrom)
            }
            this.show()
        }
    } else {
        val editIntent = CreateMagazinePresenter.createMagazineIntent(activity, isPrivate, navFrom, initialTitle)
        activity.startActivity(editIntent)
    }
}

/**
 * If no smart magazine matches, or the board fetch fails (which also yields an empty result), this
 * falls back to openSectionOrCarousel.
 */
internal fun openSmartMagazine(activity: FlipboardActivity, section: Section) {
    fetchMatchedSmartMagazine(section.remoteId).doOnNext {
        val matchedMagazine = it.get()
        if (matchedMagazine != null) {
            SectionLauncher.forTocSection(matchedMagazine).open(activity, "magazine_view")
        } else {
            IntentLauncher.openSectionOrCarousel(activity, "magazine_view")
        }
    }.subscribe(DisposableObserver())
}

internal fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: MethodEventData, navFrom: String) {
    // Both callbacks write a debug line only when the log is enabled. The tag is the base tag for
    // the default log, or the base tag plus ": " and the log name.
    val resultCallback = object : FlapClient.ResultCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                Log.d(if (log == FlipLog.DEFAULT) FlipLog.baseTag() else FlipLog.baseTag() + ": " + log.name,
                        "successfully reset the cover: $result")
            }

            logEditEvent(section, EventDataType.change_cover, navMethod, navFrom, 1)
            // The success notice runs in the activity's lifecycleScope, so it is cancelled if the
            // activity is destroyed first.
            flipboardActivity.lifecycleScope.launch { resetCoverNotifyCoroutine(flipboardActivity) }
        }

        override fun onError(message: String) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                Log.d(if (log == FlipLog.DEFAULT) FlipLog.baseTag() else FlipLog.baseTag() + ": " + log.name,
                        "resetting the magazine cover has failed: $message")
            }
            logEditEvent(section, EventDataType.change_cover, navMethod, navFrom, 0)
        }
    }
    // Hands the magazine and callback to resetMagazineCover on MagazineActions. The result arrives
    // through onSuccess or onError above.
    MagazineActions.resetMagazineCover(magazine, resultCallback)
}

/**
 * With no section, every section-derived field is null. target_id joins the subsection remote ids
 * with commas, so subsections "a" and "b" give "a,b".
 */
internal fun logSectionEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
    createMagazineEvent(type, success, navFrom, section?.remoteid, section?.title, section?.description?.length)
            .set(CommonEventData.section_id, section?.remoteid)
            .set(CommonEventData.target_id, section?.subsections?.joinToString(",") { it.remoteid })
            .submit()
}

/**
 * Java callers can reach this statically. It passes the section's partner id, while shareMagazine
 * passes none.
 */
@JvmStatic
fun shareSection(activity: FlipboardActivity, section: Section, remoteId: String?, navFrom: String) {
    sendContributorInvitation(activity, section.remoteId, section.title, section.partnerId, remoteId, navFrom)
}

private fun sendContributorInvitation(activity: FlipboardActivity, magazineRemoteId: String, magazineTitle: String?, partnerId: String?, remoteId: String?, navFrom: String) {
    val currentAccount = FlipboardManager.instance.user.getAccount("flipboard")
    // Without a "flipboard" account or a title, no invite is sent and the user gets a generic
    // share-error toast.
    if (currentAccount == null || magazineTitle == null) {
        activity.lifecycleScope.launch {
            AndroidUtils.showShortToastRes(activity, flipboard.core.R.string.share_error_generic)
        }
    } else {
        // A non-blank remoteId is used directly as the smart id. Otherwise the matched smart
        // magazine's root topic id is looked up. It is null when nothing matches, and the invite
        // is still sent.
        if (!remoteId.isNullOrBlank()) {
            postContributorInvite(activity, currentAccount.name, magazineRemoteId, magazineTitle, partnerId, remoteId, navFrom)
        } else {
            fetchMatchedSmartMagazine(magazineRemoteId).doOnNext {
                val magazine = it.get()
                postContributorInvite(activity, currentAccount.name, magazineRemoteId, magazineTitle, partnerId, magazine?.rootTopic?.remoteid, navFrom)
            }.subscribe(DisposableObserver())
        }
    }
}

/**
 * The same remoteId fills both section_id and magazine_id, and the target is always email.
 */
internal fun logShareEvent(eventAction: EventAction, remoteId: String?, partnerId: String?, url: String?, navFrom: String?) {
    UsageEvent.create(eventAction, EventCategory.general).set(CommonEventData.section_id, remoteId)
            .set(CommonEventData.magazine_id, remoteId)
            .set(CommonEventData.partner_id, partnerId)
            .set(CommonEventData.url, url).set(CommonEventData.target_id, TargetId.email)
            .set(CommonEventData.nav_from, navFrom).submit()
}

/**
 * Only privateMagazine maps to "private_mag"; every other visibility is logged as "public_mag".
 */
internal fun submitVisibilityEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, magazineDescriptionLength: Int?, magazineId: String? = null, magazineName: String? = null) {
    createMagazineEvent(if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag",
            success, navFrom, magazineId, magazineName, magazineDescriptionLength).submit()
}

/** [performMagazineRequest] with its defaults, for callers that pass the request first. */
fun performMagazineRequestDefaults(request: Observable<*>, activity: FlipboardActivity, navFromForFavorite: String, section: Section, eventType: EventDataType, navMethod: MethodEventData, navFrom: String) {
    // Uses the default showError of true, so failures always show an alert.
    request.performMagazineRequest(activity, navFromForFavorite, section, eventType, navMethod, navFrom)
}

/** [showDeleteMagazineDialog] with the magazine target looked up from the section. */
fun showDeleteMagazineDialogDefaults(flipboardActivity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
    // Omits magazineTarget, so the dialog looks it up by the section's remote id.
    showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
}

/** [shareMagazine] for callers that pass the magazine first. */
fun shareMagazine(magazine: Magazine, activity: FlipboardActivity, magazineRemoteId: String?, navFrom: String) {
    // Wrapper around the extension for callers that cannot use the receiver form.
    magazine.shareMagazine(activity, magazineRemoteId, navFrom)
}
}

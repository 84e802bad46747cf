/*
 * Runs group-magazine flows: accepting contributor invites, attaching a magazine to a topic board,
 * removing the current user from a magazine's contributors, and showing a snackbar prompt once per
 * stored magazine id. Invite acceptance goes from acceptInvite, through an optional login dialog,
 * to acceptContributorInvite. That ends either in showInviteAcceptedDialog plus the caller's
 * callback, or in an error alert. Board work is built as RxJava chains that find or create a board
 * and end in addMagazinesToBoard, which turns the API result into 1 or 0 and logs it. The prompt
 * list is a list of section remote ids stored as one serialized preference string, which is
 * loaded, edited and saved back on each call.
 */
package flipboard.gui.section

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.ads2.SignInManager
import app.ads2.SnackbarHelper
import app.util.subscribeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.PreferenceDelegates
import ads.MagazineActions
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.DialogBuilder
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.Invite
import flipboard.service.BoardRequest
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SettingsPrefs
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import invite.InviteRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rx.DisposableObserver
import io.reactivex.rxjava3.core.Observable
import serialization.BinaryDecoder
import com.google.gson.reflect.TypeToken

object GroupMagazineHelper {

/**
 * Remote ids of signed-in magazines carry this prefix, and tryRemoveSelfFromContributors adds it
 * when it is missing.
 */
private const val AUTH_PREFIX = "auth/"

/**
 * The usage event is submitted first, so it is recorded even when the invite lacks a target or
 * token; in that case the coroutine returns without calling onSuccess or showing an alert.
 */
internal fun acceptContributorInvite(activity: FlipboardActivity, magazineSection: Section, invite: Invite, onSuccess: () -> Unit) {
    UsageEvent.create(EventAction.accept_contributor_invite, EventCategory.general)
        .set(CommonEventData.section_id, magazineSection.remoteId).set(CommonEventData.magazine_id, invite.magazineTarget).submit()

    activity.lifecycleScope.launch(Dispatchers.IO) {
        // The accept call needs both fields, so a missing one ends the work silently.
        val magazineTarget = invite.magazineTarget ?: return@launch
        val inviteToken = invite.inviteToken ?: return@launch

        // The accept call and both outcomes run on the main dispatcher, so onSuccess may touch
        // views directly.
        withContext(Dispatchers.Main) {
            val response = InviteRepository.instance.accept(activity, magazineTarget, inviteToken)

            // A null response and an unsuccessful one both lead to the alert, which falls back to
            // a default message when the server gave none.
            if (response != null && response.isSuccessful) {
                onSuccess.invoke()
            } else {
                showAcceptInviteAlertOnUi(activity, response?.errorMessage)
            }
        }
    }
}

/**
 * An invite id unknown to InviteRepository does nothing at all: no dialog, no callback.
 */
fun acceptInvite(activity: FlipboardActivity, section: Section, inviteId: String, onSuccess: () -> Unit) {
    // This success path is shared by both branches, and the confirmation dialog comes before the
    // caller's own callback.
    val successAction = {
        showInviteAcceptedDialog(activity, inviteId, section)
        onSuccess.invoke()
    }
    val invite = InviteRepository.instance.getInvite(inviteId)
    if (invite != null) {
        // While sign-in details are still pending, the user must log in through the dialog, and
        // acceptance starts only after a successful login.
        if (SignInManager.hasPendingAccountDetails) {
            showLoggedOutInviteDialog(activity, invite) {
                acceptContributorInvite(activity, section, invite, successAction)
            }
        } else {
            acceptContributorInvite(activity, section, invite, successAction)
        }
    }
}

/**
 * Emits one Int: 1 when the board accepted the magazine, or 0 when the API call failed, because
 * onErrorReturn turns that failure into a value instead of an error. The event is logged for
 * either outcome, with that value as its success flag.
 */
internal fun addMagazinesToBoard(remoteBoardSection: Section, magazineSection: Section, elementId: String): Observable<Int> {
    val api = FlipboardManager.instance.accountService.flipboardApi
    // The board's current TOC version is sent along with the single magazine id.
    return api.addMagazinesToBoard(remoteBoardSection.getBoardId(), listOf(magazineSection.remoteId),
            remoteBoardSection.tocSectionRef.version).subscribeOnIoThread()
            .map { 1 }
            .onErrorReturn { 0 }
            .doOnNext { success ->
                val event = UsageEvent.create(EventAction.associate_board, EventCategory.magazine)
                event.set(CommonEventData.type,
                        if (magazineSection.isPrivate) EventDataType.private_mag else EventDataType.public_mag)
                event.set(CommonEventData.magazine_id, magazineSection.remoteId)
                // elementId is used only as the event's target id, and createBoardForRootTopic
                // passes the root topic id here.
                event.set(CommonEventData.target_id, elementId)
                event.set(CommonEventData.section_id, remoteBoardSection.remoteId)
                event.set(CommonEventData.success, success)
                event.submit()
            }
}

/**
 * The whole list is stored as one serialized string, so each edit rewrites all of it.
 */
private fun savePromptList(promptList: List<String>) {
    val jsonPromptList = BinaryDecoder.serialize(promptList)
    FlipboardManager.instance.preferences.edit().putString("group_magazine_prompt_list", jsonPromptList).apply()
}

private fun loadPromptList(): MutableList<String> {
    val jsonPromptList = PreferenceDelegates.getString(SettingsPrefs.settingsPrefs, "group_magazine_prompt_list")
    // A missing or blank string yields a new empty list. Otherwise the list is deserialized with a
    // TypeToken so the generic element type is kept, and a null result throws through !!.
    return if (jsonPromptList != null && !jsonPromptList.isBlank())
        BinaryDecoder.deserialize(jsonPromptList, object : TypeToken<MutableList<String>>() {})!!
    else
        arrayListOf()
}

/**
 * add magazine to the board of the root topic, creating the board if there is none
 * @param activity activity
 * @param magazineSection magazine section
 * @param rootTopicId root topic id
 */
fun createBoardForRootTopic(activity: FlipboardActivity,
                            magazineSection: Section, rootTopicId: String, topicTitle: String?) {
    // Fetches the user's boards on the IO thread; the first board whose root topic id matches gets
    // the magazine, and no board is created.
    FlipboardManager.instance.accountService.boards.subscribeOnIoThread().flatMap { r: BoardsResponse ->
        for (tocSection in r.results) {
            if (tocSection.rootTopic?.remoteid == rootTopicId) {
                return@flatMap addMagazinesToBoard(Section(tocSection),
                        magazineSection, rootTopicId)
            }
        }
        // With no match, a board is created for the topic and the first returned result is wrapped
        // as a Section, so an empty result list fails here. The new board is then posted, logged
        // and favorited before the magazine is added.
        FlipboardManager.instance.accountService.flipboardApi.createBoardWithTopic(topicTitle, rootTopicId, listOf(rootTopicId))
                .map { response: BoardsResponse -> Section(response.results.first()) }
                .subscribeOnMainThread()
                .flatMap { section: Section ->
                    UserSession.post(BoardRequest(FlipboardManager.instance.currentUser, section.remoteId))
                    MagazineActions.logSectionEvent("topical_board",
                            1, "home_carousel", section.tocSectionRef)
                    // The favorite's result is not waited for before the magazine is added.
                    FavoritesManager.addFavorite(section, "board_creation")
                            .subscribe(DisposableObserver())
                    addMagazinesToBoard(
                            section,
                            magazineSection,
                            rootTopicId
                    )
                }
                .doOnError {
                    // Logs a failed board creation with count 0; failures inside
                    // addMagazinesToBoard never reach this point, since they have already become
                    // 0.
                    MagazineActions.logSectionEvent(
                            "topical_board", 0,
                            "home_carousel"
                    )
                }
    }.doFinally {
        // doFinally runs on completion, error or disposal, so the share flow opens whether or not
        // the board work succeeded.
        MagazineActions.shareSection(activity, magazineSection, rootTopicId,
                "magazine_create")
    }.subscribe(DisposableObserver())
}

internal fun showInviteAcceptedDialog(activity: FlipboardActivity, inviteId: String, magazineSection: Section) {

    // On a first launch, it is marked done and the default sections are loaded before the
    // magazines are fetched.
    if (FlipboardManager.instance.isFirstLaunch()) {
        FlipboardManager.instance.markFirstLaunchDone()
        FlipboardManager.instance.currentUser.loadDefaultSections()
    }

    FlipboardManager.instance.currentUser.fetchMagazines()
    // Removing the accepted invite means acceptInvite no longer finds this id.
    InviteRepository.instance.remove(inviteId)
    FeedUpdater.refreshSection(magazineSection, true, false)

    val dialog = AlertDialogFragment()
    dialog.setTitleRes(R.string.accept_invite_success_title)
    dialog.setMessageRes(R.string.accept_invite_success_subtitle)
    dialog.setPositiveButtonRes(R.string.accept_invite_success_positive_button)
    dialog.show(activity.supportFragmentManager, "invite_accepted_cta")
}

/**
 * MutableList.remove drops only the first matching id, and the list is saved back even when
 * nothing was removed.
 */
fun removeGroupPrompt(remoteId: String) {
    val promptList = loadPromptList()
    promptList.remove(remoteId)
    savePromptList(promptList)
}

internal fun showAcceptInviteAlertOnUi(activity: FlipboardActivity, errorMessage: String?) {
    // runOnUiThread lets callers on any thread use this; the dialog is built and shown on the UI
    // thread.
    activity.runOnUiThread {
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(R.string.accept_invite_alert_title)
        // A null or empty server message falls back to the default alert text.
        if (errorMessage.isNullOrEmpty()) {
            dialog.setMessageRes(R.string.accept_invite_alert_message)
        } else {
            dialog.setMessage(errorMessage)
        }
        dialog.setPositiveButtonRes(R.string.ok_button)
        dialog.show(activity.supportFragmentManager, "accept_invite")
    }
}

fun showInvalidInviteDialog(activity: FlipboardActivity, invalidInvite: Invite) {
    val dialog = AlertDialogFragment()
    dialog.setTitleRes(R.string.accept_invite_alert_title)
    // The body text is taken directly from the invite's failure message.
    dialog.setMessage(invalidInvite.inviteFailureMessage)
    dialog.setPositiveButtonRes(R.string.ok_button)
    dialog.show(activity.supportFragmentManager, "invalid_invite_failure_display")
}

/**
 * Continue starts a login-only account flow, and onSuccess runs only when that login reports
 * success; cancelling or a failed login leaves the invite unaccepted.
 */
private fun showLoggedOutInviteDialog(activity: FlipboardActivity, invite: Invite, onSuccess: (() -> Unit)?) {
    val dialog = DialogBuilder.create(activity,
            activity.getString(R.string.accept_invite_logged_out_title),
            activity.getString(R.string.accept_invite_logged_out_description, invite.title ?: ""), false)
    dialog.setPositiveButton(R.string.continue_button) {
        AccountLoginActivity.startForResult(activity, "invite", isLoginOnly = true, requestCode = 10026) { result ->
            if (result.success) {
                onSuccess?.invoke()
            }
        }
    }
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.show()
}

fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val remoteId = section.remoteId
    // Normalizes to the prefixed form: "abc" becomes "auth/abc", while "auth/abc" stays as it is.
    val authZoneRemoteId = if (remoteId.startsWith(AUTH_PREFIX)) remoteId else AUTH_PREFIX + remoteId
    // If the user has no matching magazine, or the magazine has no target, the call ends silently
    // with no dialog.
    val magazine = FlipboardManager.instance.currentUser.findMagazineByRemoteId(authZoneRemoteId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return

    val myUserId = FlipboardManager.instance.currentUser.userId
    var contributor: Commentary? = null
    val contributors = section.contributors
    if (contributors != null) {
        // The first contributor whose user id matches the current user wins; a null contributor
        // list or no match means no dialog is shown.
        for (c in contributors) {
            if (c.userid == myUserId) {
                contributor = c
                break
            }
        }
    }

    if (contributor != null) {
        val finalMagazine = magazine
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(R.string.action_sheet_remove_self_from_contributors)
        val textFormat = activity.getString(R.string.remove_self_from_contributors_alert_message_format)
        val message = String.format(textFormat, section.title)
        dialog.setMessage(message)
        dialog.setPositiveButtonRes(R.string.remove_button)
        dialog.setNegativeButtonRes(R.string.cancel_button)
        // These val copies give the anonymous callback stable non-null references, which a
        // captured var would not allow through a smart cast.
        val finalContributor = contributor
        dialog.setCallback(object : DialogCallback() {
            override fun positivePressed(dialog: DialogFragment) {
                // Removal runs only on the positive button, and SectionLoadCallback receives the
                // magazine, section and activity to handle the outcome.
                section.removeContributorFromMagazine(magazineTarget, finalContributor,
                        SectionLoadCallback(finalMagazine, section, activity))
            }
        })
        dialog.showDialog(activity, "remove_self_from_contributors")
    }
}

/**
 * A matching id shows the snackbar and is removed and saved right away, before the user acts on
 * it, so each stored entry prompts once.
 */
fun showGroupPromptIfNeeded(activity: FlipboardActivity, section: Section) {
    val promptList = loadPromptList()
    if (promptList.any { it == section.remoteId }) {
        // The View action opens the smart magazine and logs a magazine view.
        SnackbarHelper.showWithAction(activity.snackbarContainer, activity, R.string.group_magazine_prompt_message, R.string.view) { view: View ->
            MagazineActions.openSmartMagazine(activity, section)
            MagazineActions.logMagazineView(section)
        }

        promptList.remove(section.remoteId)
        savePromptList(promptList)
    }
}
}

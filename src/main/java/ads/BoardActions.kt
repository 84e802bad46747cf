/*
 * Actions on the user's boards: delete a board (with its confirmation), the options sheet of a
 * topic board, hiding a franchise (a source) from a board, and reloading a topic's boards.
 */
package ads

import ads.MagazineActions.addSectionMenuItems
import ads.MagazineActions.logEditEvent
import ads.MagazineActions.showDeleteFailedToast
import androidx.fragment.app.DialogFragment
import app.ads2.ActionSheet
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.AndroidUtils
import dialog.DialogCallback
import dialogs.AlertDialogFragment
import dialogs.ProgressDialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionFetchRequest
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import io.reactivex.rxjava3.core.Observable
import rx.DisposableObserver

object BoardActions {

    /** Asks before deleting the board [boardId] of [section]. */
    @JvmStatic
    fun deleteBoard(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: MethodEventData, navFrom: String) {
        // The callback does nothing, so a caller of this overload gets the dialog, the request and
        // the toasts, but not the favorites and opt-out lists that result.
        confirmDeleteBoard(section, activity, boardId, navMethod, navFrom) { _, _ -> }
    }

    /**
     * Asks before deleting the board [boardId] of [section]; once it is deleted and taken off the
     * home carousel, [onDeleted] gets the new favorites and opt-outs.
     */
    @JvmStatic
    fun confirmDeleteBoard(
        section: Section,
        activity: FlipboardActivity,
        boardId: String?,
        navMethod: MethodEventData,
        navFrom: String,
        onDeleted: (List<Section>, List<Section>) -> Unit,
    ) {
        val deleteDialog = AlertDialogFragment()
        deleteDialog.setTitle(activity.getString(R.string.delete_section_alert_title))
        deleteDialog.setMessage(StringFormatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
        deleteDialog.setPositiveButton(R.string.delete_button)
        deleteDialog.setNegativeButton(R.string.cancel_button)
        deleteDialog.setCallback(object : DialogCallback() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                super.onPositiveButtonClicked(dialog)
                // An absent or empty id sends no request. The user sees the same failure toast as
                // a failed server delete.
                if (boardId.isNullOrEmpty()) {
                    showDeleteFailedToast(activity)
                } else {
                    performDelete(section, activity, boardId, navMethod, navFrom, onDeleted)
                }
            }
        })
        deleteDialog.show(activity, "delete_board_dialog")
    }

    /**
     * The server delete runs on the IO thread, and favorites are updated there too. The rest runs
     * on the main thread: the section is unfollowed, the edit is logged and onDeleted is called. A
     * failure anywhere in the chain skips all of those and goes to doOnError.
     */
    private fun performDelete(
        section: Section,
        activity: FlipboardActivity,
        boardId: String,
        navMethod: MethodEventData,
        navFrom: String,
        onDeleted: (List<Section>, List<Section>) -> Unit,
    ) {
        // The progress dialog stays up until doFinally, which runs after either success or error.
        val progressDialog = ProgressDialogFragment().apply { setMessageRes(R.string.loading) }
        progressDialog.present(activity, "delete_board")
        // A response whose success is false throws inside flatMap. The chain turns that into an
        // error, so it is handled like a network failure.
        FlipboardManager.instance.accountService.apiService.deleteBoards(listOf(boardId))
            .subscribeOnIoThread()
            .flatMap { response ->
                if (!response.success) throw IllegalStateException("Deleting board $boardId failed")
                // Only a board that is in favorites is removed from them. Any other board emits an
                // empty favorites and opt-outs pair, so doOnNext still runs and onDeleted receives
                // two empty lists.
                if (FavoritesManager.containsSection(section)) {
                    FavoritesManager.removeFavorite(section, navFrom)
                } else {
                    Observable.just(flipboard.io.FavoritesAndOptOuts(emptyList(), emptyList()))
                }
            }
            .observeOnMainThread()
            .doOnNext {
                // The section is unfollowed only after the server has confirmed the delete.
                FlipboardManager.instance.currentUser.unfollowSectionSimple(section, false, navFrom, null, null)
                // The last argument is 1 here and 0 in doOnError, so the same delete is logged
                // differently on success and failure.
                logEditEvent(section, EventDataType.delete, navMethod, navFrom, 1)
                onDeleted(it.favorites, it.optOuts)
            }
            .doOnError {
                logEditEvent(section, EventDataType.delete, navMethod, navFrom, 0)
                showDeleteFailedToast(activity)
            }
            .doFinally {
                // The dismiss is skipped once the activity is no longer running.
                if (activity.isRunning()) progressDialog.dismiss()
            }
            .subscribe(DisposableObserver())
    }

    /** The options of a topic board: personalize it, add it to or remove it from home, delete it. */
    @JvmStatic
    fun showSectionOptions(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String) {
        ActionSheet.create(activity).apply {
            addItem(R.string.magazine_menu_personalize) {
                BoardCustomizePresenter.show(activity, section, navMethod, navFrom)
            }
            // The items from MagazineActions are added after the personalize item, so they appear
            // below it.
            addSectionMenuItems(activity, section, navMethod, navFrom)
            show()
        }
    }

    /** Asks before hiding the franchise [optOutLink] of [item] from the board [section]. */
    @JvmStatic
    fun showHideFranchiseDialog(activity: FlipboardActivity, section: Section, item: FeedItem, optOutLink: FeedSectionLink, title: String?) {
        // The link's own title takes priority. The caller's title is used only when the link has
        // none, and an empty string is used when both are null.
        val name = optOutLink.title ?: title
        val dialog = AlertDialogFragment()
        dialog.setTitle(StringFormatter.format(activity.getString(R.string.board_hide_franchise_title_format), name ?: ""))
        dialog.setMessage(activity.getString(R.string.board_hide_franchise_message))
        dialog.setPositiveButton(R.string.hide_permanently)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setCallback(object : DialogCallback() {
            override fun onPositiveButtonClicked(dialog: DialogFragment) {
                super.onPositiveButtonClicked(dialog)
                optOut(activity, section, item, optOutLink, title)
            }
        })
        dialog.show(activity, "hide_franchise")
    }

    /** Excludes the franchise [optOutLink] from the board [section] and reloads the board. */
    @JvmStatic
    fun optOut(activity: FlipboardActivity, section: Section, item: FeedItem, optOutLink: FeedSectionLink, title: String?) {
        // Without a remote id there is nothing to tell the server to exclude, so only the error
        // toast is shown.
        val exclusionId = optOutLink.remoteid
        if (exclusionId == null) {
            AndroidUtils.showShortToastRes(activity, R.string.edit_magazine_error_message)
            return
        }
        // The board's tocSectionRef version is sent with the exclusion. It is then replaced by the
        // version in the first result, so the next edit sends the newer one. If there are no
        // results, the version is left as it was.
        FlipboardManager.instance.accountService.apiService
            .addBoardExclusion(section.boardId, exclusionId, section.tocSectionRef.version)
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnNext { response ->
                response.results.firstOrNull()?.let { section.tocSectionRef.version = it.version }
                // The board is refreshed only after the server has stored the exclusion.
                FeedUpdater.refreshSection(section, true, false)
                AndroidUtils.showShortToastRes(activity, R.string.done_button)
            }
            .doOnError {
                AndroidUtils.showShortToastRes(activity, R.string.edit_magazine_error_message)
            }
            .subscribe(DisposableObserver())
    }

    /** Reloads the user's boards that hold the topic [section] (after it was followed or unfollowed). */
    @JvmStatic
    fun loadTopicBoards(section: Section, navFrom: String) {
        // No observeOn follows the IO subscription, so the loop below runs on the IO thread. Each
        // board returned by the server is refreshed by pushing a SectionFetchRequest onto
        // UserSession.sectionEvents. Boards with no matching section in the user's session are
        // skipped.
        val user = FlipboardManager.instance.currentUser
        FlipboardManager.instance.accountService.fetchBoardsForSection(section)
            .subscribeOnIoThread()
            .doOnNext { response ->
                for (board in response.results) {
                    val boardSection = user.getSectionById(board.remoteid) ?: continue
                    UserSession.sectionEvents.push(SectionFetchRequest(user, boardSection))
                }
            }
            .subscribe(DisposableObserver())
    }
}

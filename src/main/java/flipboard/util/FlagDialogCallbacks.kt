/*
 * Handles the answers to a flag-item dialog. Confirming may hide the item's source, then posts a
 * flagged-item feedback event and sends a flag request on an IO thread, then runs the confirm
 * listener. Cancelling or dismissing runs the cancel listener. The request's result is only
 * logged. The confirm listener is called right after subscribing and does not wait for the server.
 */
package flipboard.util

import android.util.Log
import android.view.View
import androidx.fragment.app.DialogFragment
import dialog.DialogCallback
import flipboard.model.FeedItem
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import io.reactivex.rxjava3.schedulers.Schedulers
import rx.ObserverAdapter

internal class FlagDialogCallbacks(
    private val hideSourceItem: Boolean,
    private val item: FeedItem,
    private val section: Section?,
    private val reason: String,
    private val onConfirmClick: View.OnClickListener?,
    private val onCancelClick: View.OnClickListener?
) : DialogCallback() {
    override fun onPositive(dialog: DialogFragment) {
        if (hideSourceItem) {
            FlipboardManager.instance.currentUser.hideSourceUrl(item)
        }
        FlipboardManager.instance.currentUser.itemFeedbackBus.post(
            UserSession.ItemFeedback(
                UserSession.FeedbackReason.FLAGGED_ITEM,
                item
            )
        )

        // A report section id set on the item wins over the section's remote id; if both are
        // missing, the value is null.
        val sectionId = item.sectionIdToReportWhenFlagged ?: section?.remoteId
        val activityId = item.socialActivityId
        // The checks run in order. An isSelreDex item is flagged by section only. A community feed
        // sends the fixed type reportGroupPost in place of reason. Every other item sends reason.
        val action = when {
            item.isSelreDex -> {
                FlipboardManager.instance.accountService.flapClient
                    .flagItemBySection(sectionId, reason)
            }
            section != null && section.isCommunityFeed -> {
                FlipboardManager.instance.accountService.flapClient
                    .flagItemWithType(activityId, sectionId, item.getSourceURL(), "reportGroupPost")
            }
            else -> {
                FlipboardManager.instance.accountService.flapClient
                    .flagItemWithType(activityId, sectionId, item.getSourceURL(), reason)
            }
        }
        // A false success flag and a stream error are both logged as failures; nothing here
        // retries or tells the user.
        action
            .subscribeOn(Schedulers.io())
            .doOnNext { response ->
                if (!response.success) {
                    if (FlipLog.main.isEnabled) {
                        Log.w(FlipLog.tag, "failed to flag $activityId")
                    }
                } else {
                    val log = SocialHelper.log
                    if (log.isEnabled) {
                        Log.i(
                            if (log === FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                            "successfully flagged item $activityId"
                        )
                    }
                }
            }
            .doOnError {
                if (FlipLog.main.isEnabled) {
                    Log.w(FlipLog.tag, "failed to flag $activityId")
                }
            }
            .subscribe(ObserverAdapter<FlipboardBaseResponse>())

        onConfirmClick?.onClick(null)
    }

    override fun onNegativeClick(dialog: DialogFragment) {
        onCancelClick?.onClick(null)
    }

    /**
     * A dismiss runs the same cancel listener as the negative button, and both pass a null View.
     */
    override fun onDismiss(dialog: DialogFragment) {
        onCancelClick?.onClick(null)
    }
}

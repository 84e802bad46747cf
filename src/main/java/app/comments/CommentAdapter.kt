/*
 * Holds the callbacks a comment list uses for comment actions. An options dialog listener turns a
 * chosen index into one of four actions: flagging, removal after confirmation, blocking the
 * author, or copying the text. Two handlers cover failures: one logs a failed vote, and the other
 * clears the removing state and shows a toast when removal fails. The listeners call back into the
 * enclosing CommentAdapter for its section, feed item, comments view and its block and delete
 * actions.
 */
package app.comments

import android.util.Log
import androidx.fragment.app.DialogFragment
import app.util2.copyToClipboard
import app.util2.showShortToast
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Commentary
import flipboard.util.FlipLog
import flipboard.util.SocialHelper
import io.reactivex.rxjava3.functions.Consumer
import dialogs.AlertDialogFragment
import dialog.DialogCallback

class CommentAdapter {

    /**
     * Implements a no-argument function so it can be passed wherever a plain callback is expected.
     * It writes the warning with the comment id only when the main log is enabled.
     */
    private class VoteErrorLogger(private val commentary: Commentary) : () -> Unit {
        override fun invoke() {
            if (FlipLog.MAIN.isEnabled()) {
                Log.w(FlipLog.log, "failed to vote on comment ${commentary.id}")
            }
        }
    }
    private class CommentRemoveErrorHandler<T>(
        private val commentViewHolder: CommentViewHolder,
        private val activity: FlipboardActivity) : Consumer<T> {
        /**
         * Each value received is cast to Throwable, so this handler must only be given errors; any
         * other type throws ClassCastException.
         */
        override fun accept(it: T) = showRemoveError(it as Throwable)

        private fun showRemoveError(it: Throwable) {
            // Restore comment
            commentViewHolder.isCommentRemoving = false
            val context = activity
            // Builds the short error message by putting the remove button label into the error
            // title format string.
            val errorString = context.getString(R.string.social_error_short_title_format, context.getString(R.string.remove_button))
            showShortToast(context, errorString)
        }
    }

    /**
     * Maps the options dialog's clicked index to an action. The caller supplies each action's
     * index, so which options appear and in what order can vary.
     */
    private class CommentOptionsListener(
        private val voteIndex: Int,
        private val commentViewHolder: CommentViewHolder,
        private val adapter: CommentAdapter,
        private val activity: FlipboardActivity,
        private val removeIndex: Int,
        private val blockIndex: Int,
        private val copyIndex: Int) : DialogCallback() {

        override fun onOptionClicked(clickedDialog: DialogFragment, index: Int) {
            // Indices are checked in this order and the first equal one wins, so if two actions
            // share an index only the earlier runs; an index matching none does nothing.
            if (index == voteIndex) {
                SocialHelper.flagComment(commentViewHolder.comment, adapter.section, adapter.feedItem, activity.supportFragmentManager,
                        VoteRetryListener(adapter, commentViewHolder), adapter.commentsView)
            } else if (index == removeIndex) {
                // Nothing is removed here: removal waits for this confirmation dialog, and only
                // its positive button calls deleteCommentAction.
                AlertDialogFragment().apply {
                    titleRes = R.string.are_you_sure
                    messageRes = R.string.remove_comment_alert_message
                    positiveButtonRes = R.string.remove_button
                    negativeButtonRes = R.string.cancel_button
                    callback = RemoveCommentConfirmListener(adapter, activity, commentViewHolder)
                }.show(activity.supportFragmentManager, "remove_comment")
            } else if (index == blockIndex) {
                adapter.blockUserAction(commentViewHolder.comment)
            } else if (index == copyIndex) {
                val context = adapter.commentsView.context
                val text = commentViewHolder.comment.text
                copyToClipboard(context, text)
            }
        }
        /**
         * Once the flag goes through, the author of the flagged comment is also blocked.
         */
        private class VoteRetryListener(private val adapter: CommentAdapter, private val commentViewHolder: CommentViewHolder) : SocialHelper.FlagCommentListener {
            override fun onFlag() = adapter.blockUserAction(commentViewHolder.comment)
        }

        private class RemoveCommentConfirmListener(
            private val adapter: CommentAdapter,
            private val activity: FlipboardActivity,
            private val commentViewHolder: CommentViewHolder) : DialogCallback() {
            override fun onPositiveClick(dialog: DialogFragment) = adapter.deleteCommentAction(activity, commentViewHolder)
        }
    }

}

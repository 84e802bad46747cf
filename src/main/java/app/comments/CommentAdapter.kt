/*
 * Holds the callbacks a comment list uses for comment actions. An options dialog listener turns a
 * chosen index into one of four actions: flagging, removal after confirmation, blocking the
 * author, or copying the text. Two handlers cover failures: one logs a failed vote, and the other
 * clears the removing state and shows a toast when removal fails. The listeners call back into the
 * enclosing CommentAdapter for its section, feed item, comments view and its block and delete
 * actions.
 */
package app.comments

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.util.StringFormatter
import app.util.observeOnMainThread
import app.util.subscribeOnIoThread
import app.util2.copyToClipboard
import app.util2.showShortToast
import commentary2.CommentOverflowViewHolder
import commentary2.HiddenCommentOverflowViewHolder
import commentary2.MelsaRixViewHolder
import commentary2.ReplyButtonViewHolder
import commentary2.ThreadOverflowViewHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.CommentsView
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FlipLog
import flipboard.util.SocialHelper
import io.reactivex.rxjava3.functions.Consumer
import dialogs.AlertDialogFragment
import dialog.DialogCallback
import rx.DisposableObserver

/**
 * The rows of the legacy comments screen: a header, then for the item and each of its cross-posts
 * the comments (oldest first, replies indented under their comment), a "show more" row when older
 * comments are held back, a row for comments hidden by the server and a reply button.
 */
class CommentAdapter(
    val commentsView: CommentsView,
    private val context: Context,
    val section: Section,
    var feedItem: FeedItem,
    items: List<CommentaryResult.Item<FeedItem>>,
    private val replyState: CommentReplyState,
    private var commentaryRequestId: String?,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    CommentViewHolder.VoteListener,
    CommentOverflowViewHolder.OverflowClickListener,
    HiddenCommentOverflowViewHolder.HiddenOverflowClickListener,
    ThreadOverflowViewHolder.OverflowListener {

    private var resultItems: List<CommentaryResult.Item<FeedItem>> = items
    private val rows = mutableListOf<CommentItem>()

    // Items whose older comments, or whose hidden comments, the user asked to see
    private val expandedItems = mutableSetOf<String?>()
    private val revealedHiddenItems = mutableSetOf<String?>()

    /** Time (seconds) of the newest comment shown; newer ones arrive through the item's commentary. */
    var attributionDate: Long = 0
        private set

    init {
        buildRows()
    }

    private fun buildRows() {
        rows.clear()
        var newest = 0L
        rows.add(LocalCommentaryHeader(section, feedItem))
        resultItems.forEachIndexed { index, resultItem ->
            val replyItem = resultItem.item ?: feedItem
            if (index > 0) {
                rows.add(GlobalCommentaryHeader(resultItem))
            }
            val comments = resultItem.commentary.filter { it.isComment }
            val visible = comments.filterNot { it.hidden }
            val hidden = comments.filter { it.hidden }
            val shown = if (resultItem.id in expandedItems || visible.size <= MAX_COMMENTS_SHOWN) visible
                else visible.takeLast(MAX_COMMENTS_SHOWN)
            if (shown.size < visible.size) {
                rows.add(CommentOverflowItem(resultItem, visible.size - shown.size))
            }
            for (comment in shown) {
                rows.add(QuoteItem(comment, replyItem, 0))
                newest = maxOf(newest, comment.dateCreated)
                comment.referredByItems?.forEach { reply ->
                    reply.parentCommentId = reply.parentCommentId ?: comment.id
                    rows.add(QuoteItem(reply, replyItem, 1))
                    newest = maxOf(newest, reply.dateCreated)
                }
            }
            if (hidden.isNotEmpty()) {
                if (resultItem.id in revealedHiddenItems) {
                    hidden.forEach { rows.add(QuoteItem(it, replyItem, 0)) }
                } else {
                    rows.add(HiddenCommentOverflow(resultItem, hidden))
                }
            }
            if (replyItem.canReply) {
                rows.add(ReplyToThreadButton(replyItem, resultItem.commentCount(), index == 0))
            }
        }
        attributionDate = newest
    }

    private fun rebuild() {
        buildRows()
        notifyDataSetChanged()
    }

    fun updateFeed(item: FeedItem, items: List<CommentaryResult.Item<FeedItem>>, requestId: String?) {
        feedItem = item
        resultItems = items
        commentaryRequestId = requestId
        rebuild()
    }

    /** Adds [comment], newer than the comments shown, to the item's own thread, unless it is there already. */
    fun addComment(comment: Commentary) {
        val thread = resultItems.firstOrNull() ?: return
        if (thread.commentary.none { it.id == comment.id }) thread.commentary.add(comment)
        rebuild()
    }

    /** Redraws the header (the comment count). */
    fun refreshHeader() {
        notifyItemChanged(0)
    }

    /** The row of the current user's latest comment, or -1. */
    fun findAccountCommentIndex(): Int {
        val uid = FlipboardManager.instance.currentUser.uid
        return rows.indexOfLast { it is QuoteItem && it.quote.userid == uid }
    }

    /** The row of the reply button of [item] (its thread ends there), or the header. */
    fun indexOfFeedItem(item: FeedItem): Int =
        rows.indexOfFirst { it is ReplyToThreadButton && it.feedItem == item }.coerceAtLeast(0)

    override fun getItemCount(): Int = rows.size

    override fun getItemViewType(position: Int): Int = rows[position].viewType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (CommentViewType.entries[viewType]) {
            CommentViewType.QUOTE, CommentViewType.COMMENT ->
                CommentViewHolder(replyState, this, inflater.inflate(R.layout.commentary_viewholder_comment, parent, false))
            CommentViewType.COMMENT_OVERFLOW ->
                CommentOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_comment_overflow, parent, false))
            CommentViewType.HIDDEN_COMMENT_OVERFLOW ->
                HiddenCommentOverflowViewHolder(this, inflater.inflate(HiddenCommentOverflowViewHolder.commentLayoutRes, parent, false))
            CommentViewType.REPLY_TO_THREAD_BUTTON ->
                ReplyButtonViewHolder(context, inflater.inflate(R.layout.commentary_viewholder_reply_button, parent, false))
            CommentViewType.THREAD_OVERFLOW ->
                ThreadOverflowViewHolder(this, inflater.inflate(R.layout.commentary_viewholder_thread_overflow, parent, false))
            CommentViewType.RELATED_MAGAZINES ->
                MelsaRixViewHolder(inflater.inflate(R.layout.commentary_viewholder_related_magazines, parent, false))
            CommentViewType.LOCAL_COMMENTARY_HEADER, CommentViewType.GLOBAL_COMMENTARY_HEADER ->
                HeaderViewHolder(inflater.inflate(R.layout.commentary_viewholder_header, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is QuoteItem -> {
                val commentHolder = holder as CommentViewHolder
                val parent = row.quote.parentCommentId?.let { parentId ->
                    rows.firstNotNullOfOrNull { (it as? QuoteItem)?.quote?.takeIf { quote -> quote.id == parentId } }
                }
                commentHolder.bind(row.quote, row.replyItem, row.indentationLevel, parent)
                commentHolder.itemView.setOnLongClickListener { showCommentOptions(commentHolder); true }
            }
            is CommentOverflowItem -> (holder as CommentOverflowViewHolder).bind(row.resultItem, row.overflowCount)
            is HiddenCommentOverflow -> (holder as HiddenCommentOverflowViewHolder).bind(row)
            is ReplyToThreadButton -> (holder as ReplyButtonViewHolder).bind(row.feedItem, replyState, row.commentCount, !row.isMainConversation)
            is ThreadOverflowItem -> (holder as ThreadOverflowViewHolder).bind(row.threadOverflowCount)
            is RelatedMagazinesItem -> (holder as MelsaRixViewHolder).bind(row.relatedMagazineList, section, feedItem)
            is LocalCommentaryHeader -> (holder as HeaderViewHolder).bind(feedItem.title, resultItems.firstOrNull()?.commentCount() ?: 0)
            is GlobalCommentaryHeader -> (holder as HeaderViewHolder).bind(
                row.commentaryResultItem.item?.let { FlipboardManager.instance.getConfigServiceOrDefault(it.service).displayName() },
                row.commentaryResultItem.commentCount(),
            )
        }
    }

    /** The title of a thread and how many comments it has. */
    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.commentary_header_title)
        private val countView: TextView = itemView.findViewById(R.id.commentary_header_count)

        fun bind(title: String?, commentCount: Int) {
            titleView.text = title.orEmpty()
            titleView.visibility = if (title.isNullOrBlank()) View.GONE else View.VISIBLE
            val format = itemView.context.getString(
                if (commentCount == 1) R.string.comment_single_inline_format else R.string.comments_multiple_inline_format
            )
            countView.text = StringFormatter.format(format, commentCount)
        }
    }

    override fun onCommentOverflowClick(commentOverflowViewHolder: CommentOverflowViewHolder) {
        expandedItems.add(commentOverflowViewHolder.currentItem?.id)
        rebuild()
    }

    override fun onHiddenCommentOverflowClick(hiddenCommentOverflow: HiddenCommentOverflow) {
        revealedHiddenItems.add(hiddenCommentOverflow.resultItem.id)
        rebuild()
    }

    override fun onOverflowClick() {
        resultItems.forEach { expandedItems.add(it.id) }
        rebuild()
    }

    override fun onVote(context: FlipboardActivity, comment: Commentary, voteState: Commentary.CommentVote, usageAction: String) {
        val previousVote = comment.vote
        comment.vote = voteState.name.lowercase()
        FlipboardManager.instance.accountService.apiService.voteItem(comment.id, comment.vote)
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnError {
                comment.vote = previousVote
                VoteErrorLogger(comment).invoke()
            }
            .subscribe(DisposableObserver())
    }

    // Long press on a comment: report, remove (own comments), block the author, copy the text
    private fun showCommentOptions(holder: CommentViewHolder) {
        val activity = app.util.AgentInfoHolder.findActivity(commentsView.context) as? FlipboardActivity ?: return
        val comment = holder.comment
        val labels = mutableListOf<CharSequence>()
        var flagIndex = -1
        var removeIndex = -1
        var blockIndex = -1
        if (SocialHelper.canReportComment(comment)) {
            flagIndex = labels.size
            labels.add(activity.getString(R.string.flag_inappropriate))
        }
        if (comment.canDelete) {
            removeIndex = labels.size
            labels.add(activity.getString(R.string.remove_button))
        }
        if (comment.userid != null && comment.userid != FlipboardManager.instance.currentUser.uid) {
            blockIndex = labels.size
            labels.add(activity.getString(R.string.block_user_confirm_button))
        }
        val copyIndex = labels.size
        labels.add(activity.getString(R.string.copy_button))
        AlertDialogFragment().apply {
            setItems(labels.toTypedArray())
            setCallback(CommentOptionsListener(flagIndex, holder, this@CommentAdapter, activity, removeIndex, blockIndex, copyIndex))
        }.show(activity, "comment_options")
    }

    /** Blocks the author of [comment] and drops their comments from the list. */
    fun blockUserAction(comment: Commentary) {
        val userId = comment.userid ?: return
        FlipboardManager.instance.accountService.apiService.blockUsers(listOf(userId), comment.service ?: "flipboard")
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnNext {
                resultItems.forEach { resultItem ->
                    resultItem.commentary.filter { it.userid == userId }.forEach { resultItem.removeComment(it) }
                }
                rebuild()
            }
            .subscribe(DisposableObserver())
    }

    /** Removes the comment of [commentViewHolder] on the server, then from the list. */
    fun deleteCommentAction(activity: FlipboardActivity, commentViewHolder: CommentViewHolder) {
        val comment = commentViewHolder.comment
        val resultItem = resultItems.firstOrNull { item -> item.commentary.any { it === comment || it.referredByItems?.contains(comment) == true } }
        val socialId = (resultItem?.item ?: feedItem).socialActivityId ?: return
        commentViewHolder.isCommentRemoving = true
        FlipboardManager.instance.accountService.apiService.removeReply(socialId, comment.id)
            .subscribeOnIoThread()
            .observeOnMainThread()
            .doOnNext {
                resultItem?.removeComment(comment)
                rebuild()
            }
            .doOnError(CommentRemoveErrorHandler(commentViewHolder, activity))
            .subscribe(DisposableObserver())
    }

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
    private class CommentRemoveErrorHandler<T : Any>(
        private val commentViewHolder: CommentViewHolder,
        private val activity: FlipboardActivity) : Consumer<T> {
        /**
         * Each value received is cast to Throwable, so this handler must only be given errors; any
         * other type throws ClassCastException.
         */
        override fun accept(error: T) = showRemoveError(error as Throwable)

        private fun showRemoveError(error: Throwable) {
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
                    callback = RemoveCommentConfirmListener(adapter, this@CommentOptionsListener.activity, commentViewHolder)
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


    companion object {
        /** How many of a thread's latest comments show before "show more". */
        private const val MAX_COMMENTS_SHOWN = 25
    }
}

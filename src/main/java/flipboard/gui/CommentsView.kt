/*
 * Shows the comment thread for a feed item in a RecyclerView, with an optional preview of the item
 * above it and a busy indicator while loading. bind must run before any other method, because it
 * sets the lateinit section, item and reply handler, picks a config service and then calls
 * showComments. showComments makes sure an adapter is attached and calls loadComments, which
 * fetches commentary on the io scheduler and hands the results to the adapter on the main thread.
 * The view also observes the item, so onCommentaryChanged later appends newly created comments to
 * the existing adapter and performs any scroll that pendingScroll has requested.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.comments.CommentAdapter
import app.comments.CommentReplyState

import app.util.subscribeOnIoThread

import flipboard.core.R
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

import rx.DisposableObserver
import rx.LifecycleUtil

class CommentsView(
    context: Context,
    attrs: AttributeSet
) : LinearLayout(
    context,
    attrs
), FeedItem.CommentaryChangedObserver {
    
    /**
     * Set in bind and read by the comparator in onCommentaryChanged; while it is null, comments
     * are ordered oldest first.
     */
    private var config: ConfigService? = null
    private lateinit var section: Section
    private lateinit var item: FeedItem
    private lateinit var commentaryHandler: CommentReplyState
    private var adapter: CommentAdapter? = null
    val commentaryRecyclerView: RecyclerView by bindView(R.id.comments_list)
    val loadingIndicator: FLBusyView by bindView(R.id.comments_progress)
    val preview: SocialItemPreview by bindView(R.id.comments_preview)
    /**
     * isInEditMode is checked first, so the layout editor never reaches FlipboardManager.instance;
     * only tablets get the FixedLinearLayoutManager.
     */
    private val layoutManager: LinearLayoutManager = if (!isInEditMode && FlipboardManager.instance.isTablet) FixedLinearLayoutManager(
        context,
        RecyclerView.VERTICAL,
        false
    ) else LinearLayoutManager(context, RecyclerView.VERTICAL, false)

    /**
     * Set by showComments and consumed once, in the completion step of onCommentaryChanged.
     */
    private var pendingScroll: Boolean = false

    /**
     * Carries a comment's text, the card item it belongs to and the item it answers, if any; one
     * instance at a time can sit in the shared commentCache.
     */
    class CommentDraft(
        private val socialCardItem: FeedItem,
        private val comment: CharSequence,
        private val itemReplyingTo: FeedItem?
    ) {
        fun comment(): CharSequence {
            return comment
        }

        fun replyingTo(): FeedItem? {
            return itemReplyingTo
        }

        fun socialCardItem(): FeedItem {
            return socialCardItem
        }
    }

    fun bind(
        section: Section,
        item: FeedItem,
        commentaryRequestId: String?,
        commentaryHandler: CommentReplyState,
        shouldShowPreview: Boolean
    ) {
        this.section = section
        // The primary item is stored and observed, while the preview below is given the item
        // exactly as passed in.
        this.item = item.primaryItem
        this.commentaryHandler = commentaryHandler
        // Paired with removeObserver in onDetachedFromWindow; until then, commentary changes on
        // this item call onCommentaryChanged.
        this.item.addObserver(this)
        // Items with social context and Google Reader items use their own service's config; all
        // others use the "flipboard" config.
        val shouldUseFlipboardConfig =
            !(this.item.hasSocialContext() || this.item.isGoogleReaderItem)
        this.config = if (shouldUseFlipboardConfig)
            FlipboardManager.instance.getConfigServiceOrDefault("flipboard")
        else
            FlipboardManager.instance.getConfigServiceOrDefault(this.item.service)
        val preview = preview
        // Status items never show the preview, even when shouldShowPreview is true.
        if (shouldShowPreview && !item.isStatus) {
            preview.visibility = View.VISIBLE
            preview.setItem(item)
        } else {
            preview.visibility = View.GONE
        }
        showComments(scrollToDraft = false, commentaryRequestId = commentaryRequestId)
    }

    /**
     * Does nothing until showComments or loadComments has created an adapter. It collects the item
     * and its cross posts, flattens their commentary, keeps only new comments, sorts them and adds
     * each one to the adapter on the main thread.
     */
    override fun onCommentaryChanged(feedItem: FeedItem) {
        val currentAdapter = adapter
        if (currentAdapter != null) {
            val singletonList: MutableList<FeedItem> = ArrayList()
            singletonList.add(feedItem)
            val crossPosts = feedItem.crossPosts
            if (crossPosts != null) {
                singletonList.addAll(crossPosts)
            }
            // Read once before the stream starts, and the filter is strict: with attributionDate
            // 1000, a comment created at 1000 is dropped and one created at 1001 is added.
            val attributionDate: Long = currentAdapter.attributionDate
            io.reactivex.rxjava3.core.Observable.fromIterable(
                    singletonList
                )
                .subscribeOnIoThread()
                .flatMap { postItem -> io.reactivex.rxjava3.core.Observable.fromIterable(postItem.commentary?.commentary.orEmpty()) }
                .filter { commentary ->
                    commentary.isComment() && commentary.dateCreated > attributionDate
                }
                .sorted { commentary, other ->
                    // oldest first, unless the service asks for the newest comments first
                    val diff = commentary.dateCreated - other.dateCreated
                    // Flips the sign of the result: a diff of 5 gives 1 normally but -1 when
                    // newestCommentsFirst is true, so the newer comment sorts first.
                    val direction = if (config?.newestCommentsFirst == true) -1 else 1
                    // Reduces the Long difference to -1, 0 or 1, so a large gap is never truncated
                    // when it becomes the Int the comparator returns.
                    direction * when {
                        diff > 0L -> 1
                        diff == 0L -> 0
                        else -> -1
                    }
                }
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext { commentary -> currentAdapter.addComment(commentary) }
                .doOnComplete {
                    if (pendingScroll) {
                        val currentReplyItem = commentaryHandler.feedItem
                        // With no reply target, the scroll goes one past the account's own
                        // comment; a not-found index of -1 is raised to 0, giving position 1.
                        // Otherwise it goes to the item being replied to.
                        val scrollIndex: Int = if (currentReplyItem == null) currentAdapter
                            .findAccountCommentIndex()
                            .coerceAtLeast(0) + 1 else currentAdapter
                            .indexOfFeedItem(currentReplyItem)
                        commentaryRecyclerView.scrollToPosition(scrollIndex)
                        // Cleared so that later commentary changes do not scroll again.
                        pendingScroll = false
                    }
                }
                .doFinally {
                    // Runs on completion, on error or on disposal, so the indicator never stays
                    // visible.
                    loadingIndicator.visibility = View.GONE
                }
                .compose(LifecycleUtil.bindToView(this))
                .subscribe(DisposableObserver())
            // Runs at once, before the asynchronous comments above have been added.
            currentAdapter.refreshHeader()
        }
    }

    override fun onDetachedFromWindow() {
        // Unregisters first, so the item stops notifying a view that has left the window.
        item.removeObserver(this)
        super.onDetachedFromWindow()
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Assigned here because the bound children only exist once inflation has finished.
        commentaryRecyclerView.layoutManager = layoutManager
    }

    /**
     * Fetches commentary for the current item, trims the results off the main thread, then creates
     * or updates the adapter.
     */
    fun loadComments(commentaryRequestId: String?) {
        FlipboardManager.instance.getAccountService(
        ).fetchCommentaryForItems(item)
            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
            .map { items ->
                val filteredItems: MutableList<CommentaryResult.Item<FeedItem>> = ArrayList()
                // Index 0 is always kept, even when its item is null; later entries are kept only
                // if they have an item. For [a, null, b] the result is [a, b], and if a has no
                // item it is still kept.
                for ((index, commentaryItem) in items.withIndex()) {
                    // just skip adding the commentary if it's null
                    if (index == 0 || commentaryItem.item != null) {
                        filteredItems.add(commentaryItem)
                    }
                }
                filteredItems
            }
            .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe {
                loadingIndicator.visibility = View.VISIBLE
            }
            .doOnSuccess { items ->
                loadingIndicator.visibility = View.GONE
                // The first result creates the adapter; later results update the existing one in
                // place.
                if (adapter == null) {
                    adapter = CommentAdapter(
                        this@CommentsView,
                        context,
                        section,
                        item,
                        items,
                        commentaryHandler,
                        commentaryRequestId
                    )
                } else {
                    adapter?.updateFeed(item, items, commentaryRequestId)
                }
                // Reassigned on every success, so the list is showing this adapter even if it was
                // just created.
                commentaryRecyclerView.adapter = adapter
            }
            .doOnError {
                loadingIndicator.visibility = View.GONE
            }
            .toObservable()
            .subscribe(DisposableObserver())
    }

    fun showComments(scrollToDraft: Boolean, commentaryRequestId: String?) {
        // Attaches an empty adapter right away, so the list has one before the fetch below
        // finishes.
        if (commentaryRecyclerView.adapter == null) {
            val empty = emptyList<CommentaryResult.Item<FeedItem>>()
            adapter = CommentAdapter(
                this,
                context,
                section,
                item,
                empty,
                commentaryHandler,
                commentaryRequestId
            )
            commentaryRecyclerView.adapter = adapter
        }
        // Overwritten on every call, so a later call with false cancels a scroll that has not yet
        // happened.
        pendingScroll = scrollToDraft
        // Always refresh the comments list
        loadComments(commentaryRequestId)
    }

    fun setPreviewClickListener(listener: OnClickListener) {
        preview.setOnClickListener(listener)
    }

    companion object {
        @JvmStatic
        var commentCache: CommentDraft? = null
    }
}

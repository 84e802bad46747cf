/*
 * Tracks what a new comment replies to, either a feed item's whole thread or one comment in it,
 * and suggests comment authors for mentions typed into the input. Because the setters are private,
 * the state changes only through the two start methods. searchMentions reads the feed item those
 * methods set.
 */
package app.comments

import android.content.Context
import flipboard.core.R
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem

class CommentReplyState(val commentInput: FLMentionEditText) {
    var feedItem: FeedItem? = null
        private set
    var comment: Commentary? = null
        private set
    var replyMode: ReplyMode = ReplyMode.REPLY_TO_THREAD
        private set

    /**
     * Keeps only entries whose type is "comment" and whose author display name contains the term,
     * ignoring case; for example, "ann" matches "Joanna".
     */
    private class CommentAuthorFilter<T : Any>(private val searchTerm: String) : io.reactivex.rxjava3.functions.Predicate<T> {
        override fun test(o: T) = (o as Commentary).let {
            "comment" == it.type && it.authorDisplayName.contains(searchTerm, true)
        }
    }

    private class CommentToSearchResult<T : Any>(private val context: Context, private val iconSize: Int) : io.reactivex.rxjava3.functions.Function<T, SearchResultItem> {
        override fun apply(o: T) = (o as Commentary).toSearchResult(context, iconSize)
        /**
         * Turns the comment's author into a profile result. The image URL is set only when the
         * author has an image, and it is the best fit for a square of iconSize pixels.
         */
        private fun Commentary.toSearchResult(context: Context, iconSize: Int) = SearchResultItem().apply {
            userid = this@toSearchResult.userid
            title = this@toSearchResult.authorDisplayName
            feedType = SearchResultItem.FEED_TYPE_PROFILE
            description = context.resources.getString(R.string.reply_button)
            this@toSearchResult.authorImage?.let { image ->
                (image.getBestFitUrl(iconSize, iconSize)).also { imageURL = it }
            }
        }
    }

    fun searchMentions(context: Context, searchTerm: String): io.reactivex.rxjava3.core.Observable<SearchResultItem> {
        val item = feedItem
        val commentary = item?.commentary
        val comments = commentary?.commentary
        // Suggestions are built only when the feed item, its commentary and its comment list are
        // all present; otherwise Observable.empty() is returned.
        val searchResults: io.reactivex.rxjava3.core.Observable<SearchResultItem>? = if (item != null && commentary != null && comments != null) {
            // The term must hold at least one character or substring throws; for example, "@ann"
            // becomes "ann".
            val nameWithoutAt = searchTerm.substring(1, searchTerm.length) // skip the first character
            val avatarSize = context.resources.getDimensionPixelSize(R.dimen.author_icon_size)
            io.reactivex.rxjava3.core.Observable.fromIterable(comments)
                .filter(CommentAuthorFilter(nameWithoutAt))
                .map(CommentToSearchResult(context, avatarSize))
        } else null
        return searchResults ?: io.reactivex.rxjava3.core.Observable.empty()
    }

    fun startReplyToComment(feedItem: FeedItem, comment: Commentary) {
        this.feedItem = feedItem
        this.comment = comment
        replyMode = ReplyMode.REPLY_TO_COMMENT
    }

    fun startReplyToThread(feedItem: FeedItem?) {
        this.feedItem = feedItem
        // Clearing the comment keeps a thread reply from carrying over a comment chosen for an
        // earlier reply.
        this.comment = null
        replyMode = ReplyMode.REPLY_TO_THREAD
    }
}

/*
 * Forwards every commentary change reported for a FeedItem to
 * CommentaryItemView.refreshCommentary, always targeting the single view given at construction.
 */
package flipboard.gui.section.item

import flipboard.model.FeedItem

class CommentaryObserver internal constructor(
    private val feedItemView: CommentaryItemView
) : FeedItem.CommentaryChangedObserver {
    override fun onCommentaryChanged(item: FeedItem) {
        CommentaryItemView.refreshCommentary(feedItemView, item)
    }
}

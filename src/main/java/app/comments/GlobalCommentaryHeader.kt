/*
 * Header row for the global commentary section, holding the result item it shows.
 */
package app.comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class GlobalCommentaryHeader(
    val commentaryResultItem: CommentaryResult.Item<FeedItem>)
    : CommentItem(CommentViewType.GLOBAL_COMMENTARY_HEADER)

/*
 * Overflow row that carries a result item together with the comments hidden from the list.
 */
package app.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class HiddenCommentOverflow(
    val resultItem: CommentaryResult.Item<FeedItem>,
    val hiddenCommentsList: List<Commentary>)
    : CommentItem(CommentViewType.HIDDEN_COMMENT_OVERFLOW)

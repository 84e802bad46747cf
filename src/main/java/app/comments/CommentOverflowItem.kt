/*
 * Holds a commentary result item and its overflow count as a COMMENT_OVERFLOW list entry.
 */
package app.comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class CommentOverflowItem(val resultItem: CommentaryResult.Item<FeedItem>, val overflowCount: Int): CommentItem(CommentViewType.COMMENT_OVERFLOW)

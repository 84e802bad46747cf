package app.comments

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

class CommentOverflowItem(val resultItem: CommentaryResult.Item<FeedItem>, val overflowCount: Int): CommentListItem(CommentListItemType.COMMENT_OVERFLOW)

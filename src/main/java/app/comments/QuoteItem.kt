/*
 * Row for a quoted comment and the item being replied to, with an indentation level of zero by
 * default.
 */
package app.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem(
    val quote: Commentary,
    val replyItem: FeedItem,
    val indentationLevel: Int = 0) : CommentItem(CommentViewType.QUOTE)

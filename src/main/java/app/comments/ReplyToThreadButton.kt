/*
 * Reply button row with its feed item, comment count and whether it belongs to the main
 * conversation.
 */
package app.comments

import flipboard.model.FeedItem

class ReplyToThreadButton(
    val feedItem: FeedItem,
    val commentCount: Int,
    val isMainConversation: Boolean)
    : CommentItem(CommentViewType.REPLY_TO_THREAD_BUTTON)

/*
 * Whether a new comment answers the whole thread or a single comment.
 */
package app.comments

enum class ReplyMode { REPLY_TO_THREAD, REPLY_TO_COMMENT }

/*
 * Names each kind of row the comment list can show; each CommentItem subclass uses one.
 */
package app.comments

enum class CommentViewType {
    LOCAL_COMMENTARY_HEADER,
    GLOBAL_COMMENTARY_HEADER,
    QUOTE,
    THREAD_OVERFLOW,
    REPLY_TO_THREAD_BUTTON,
    COMMENT,
    COMMENT_OVERFLOW,
    HIDDEN_COMMENT_OVERFLOW,
    RELATED_MAGAZINES
}

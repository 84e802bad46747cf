/*
 * Three view modes: comments, likes or flips.
 */
package commentary

enum class CommentViewMode {
    COMMENTS,
    LIKES,
    FLIPS
}

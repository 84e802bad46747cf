/*
 * Holds an item's like, comment and share counts; areEqual treats the same object, including two
 * nulls, as equal, and otherwise compares the three counts.
 */
package flipboard.model.flapresponse

import base.BaseModel

/** Counts of an item's commentary across all its copies. */
class CommentaryStats(
    var likeCount: Int = 0,
    var commentCount: Int = 0,
    var shareCount: Int = 0,
) : BaseModel() {
    companion object {
        @JvmStatic
        fun areEqual(a: CommentaryStats?, b: CommentaryStats?): Boolean =
            a === b || (a != null && b != null && a.likeCount == b.likeCount &&
                a.commentCount == b.commentCount && a.shareCount == b.shareCount)
    }
}

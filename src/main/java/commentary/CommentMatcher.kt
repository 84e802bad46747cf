package commentary

import com.flipboard.data.models.Commentary

/**
 * Matches comments written by the given user, collecting their ids, and replies
 * to any comment collected so far.
 */
class CommentMatcher(
    private val commentaryId: String,
    private val list: MutableList<String>
) : (Commentary) -> Boolean {
    override fun invoke(item: Commentary): Boolean {
        val isCurrent = (item.userId == commentaryId).apply {
            if (this) list.add(item.id ?: "")
        }
        return isCurrent || (item.hasParentCommentId() && list.contains(item.parentCommentId))
    }
}

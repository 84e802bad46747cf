/*
 * Blocks a commentary's author when invoked in a coroutine. With no commentary or user id, it
 * emits an empty loaded result. Otherwise it calls the repository's block. On success it filters
 * the comment state with a CommentMatcher and refreshes the total count; on failure it emits the
 * failed result. Every path then clears the pending comment and hides the block dialog.
 */
package commentary

import com.flipboard.data.models.Commentary
import com.flipboard.networking.flap.data.FlapResult
import kotlinx.coroutines.CoroutineScope

class BlockCommentCoroutine(
    private val commentary: Commentary?,
    private val viewModel: CommentaryViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val userId = commentary?.userId ?: return viewModel.actionStatus.emit(
            FlapState.Loaded(
                FlapResult()
            )
        ).also {
            viewModel.commentToBlock = null
            viewModel.setBlockDialogVisible(false)
        }

        val result = viewModel.getCommentaryRepository().block(userId)

        if (result.isSuccess) {
            // The matcher adds the blocked user's comment ids here as it finds them, so replies to
            // those comments also match.
            val deletedUserIds = mutableListOf<String>()
            viewModel.getCommentsStateFrom().value =
                viewModel.getCommentsStateFrom().value.filterComments(CommentMatcher(userId, deletedUserIds))
            viewModel.updateTotalCommentCountFrom()
        } else {
            viewModel.actionStatus.emit(
                FlapState.Loaded(
                    result
                )
            )
        }
        viewModel.commentToBlock = null
        viewModel.setBlockDialogVisible(false)
    }
}

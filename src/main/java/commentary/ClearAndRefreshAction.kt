/*
 * On each call, tracks the show-hidden-comment event, then asks the presenter's commentary view
 * model to load more.
 */
package commentary

internal class ClearAndRefreshAction(
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    override operator fun invoke() {
        CommentaryPresenter.getCommentaryViewModelOf(presenter).trackShowHiddenComment()
        CommentaryPresenter.getCommentaryViewModelOf(presenter).loadMoreSelected()
    }
}

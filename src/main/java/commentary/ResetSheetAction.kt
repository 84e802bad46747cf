/*
 * On each call, invokes selectComment, with no arguments, on the presenter's commentary view
 * model.
 */
package commentary

internal class ResetSheetAction(
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    override operator fun invoke() {
        CommentaryPresenter.getCommentaryViewModelOf(presenter).selectComment()
    }
}

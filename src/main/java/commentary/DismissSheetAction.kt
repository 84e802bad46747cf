/*
 * Hides the delete dialog through the view model when invoked.
 */
package commentary

internal class DismissSheetAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.commentaryViewModel.setDeleteDialogVisible(false)
    }
}

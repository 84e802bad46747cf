/*
 * Hides the report dialog through the view model when invoked.
 */
package commentary

internal class HideDialogAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.commentaryViewModel.setReportDialogVisible(false)
    }
}

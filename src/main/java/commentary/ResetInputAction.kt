/*
 * Reports the currently selected comment through the view model when invoked.
 */
package commentary

internal class ResetInputAction(
    private val presenter: CommentaryPresenter,
) : Function0<Unit> {
    override fun invoke() {
        presenter.commentaryViewModel.reportSelectedComment()
    }
}

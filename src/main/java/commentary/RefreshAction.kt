package commentary

internal class RefreshAction(private val presenter: CommentaryPresenter) : Function0<Unit> {
    override fun invoke() {
        presenter.commentaryViewModel.refresh()
    }
}

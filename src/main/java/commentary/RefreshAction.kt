/*
 * Reruns initComment with the comment item, replies flag and display type resolved on the view
 * model.
 */
package commentary

internal class RefreshAction(private val presenter: CommentaryPresenter) : Function0<Unit> {
    override fun invoke() {
        with(presenter.commentaryViewModel) { initComment(commentItem, allowReplies, displayType) }
    }
}

/*
 * On each call, hides the block dialog by setting its visibility to false on the commentary view
 * model.
 */
package commentary

internal class DisableSheetAction(
    private val presenter: CommentaryPresenter,
) : () -> Unit {
    override operator fun invoke() {
        CommentaryPresenter.getCommentaryViewModelOf(presenter).setBlockDialogVisible(false)
    }
}

/*
 * No-argument action that calls CommentaryItemView.showCommentary on the view it was built with.
 */
package flipboard.gui.section.item

internal class ShowCommentaryAction(
    private val feedItemView: CommentaryItemView
) : () -> Unit {
    override fun invoke() {
        CommentaryItemView.showCommentary(feedItemView)
    }
}

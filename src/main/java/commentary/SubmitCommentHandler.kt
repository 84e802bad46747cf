/*
 * Handles a picked mention by selecting it in the mentions view model, then passing the resulting
 * mention text to the commentary view model.
 */
package commentary

import app.feed.Mention

internal class SubmitCommentHandler(
    private val presenter: CommentaryPresenter,
) : (Mention) -> Unit {
    override operator fun invoke(mention: Mention) = onCommentSubmitted(mention)

    private fun onCommentSubmitted(mention: Mention) {
        CommentaryPresenter.getMentionsViewModelOf(presenter).selectMention(mention)
        // This must follow selectMention, because it reads mentionsStringState afterwards and so
        // forwards whatever text selectMention left there.
        CommentaryPresenter.getCommentaryViewModelOf(presenter).onReplyTextChanged(
            CommentaryPresenter.getMentionsViewModelOf(presenter).mentionsStringState.value.text
        )
    }
}

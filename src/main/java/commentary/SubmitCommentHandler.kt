package commentary

import app.feed.Mention

internal class SubmitCommentHandler(
    private val presenter: CommentaryPresenter,
) : (Mention) -> Unit {
    override operator fun invoke(p1: Mention) = onCommentSubmitted(p1)

    private fun onCommentSubmitted(it: Mention) {
        CommentaryPresenter.getMentionsViewModelOf(presenter).selectMention(it)
        CommentaryPresenter.getCommentaryViewModelOf(presenter).onReplyTextChanged(
            CommentaryPresenter.getMentionsViewModelOf(presenter).mentionsStringState.value.text
        )
    }
}

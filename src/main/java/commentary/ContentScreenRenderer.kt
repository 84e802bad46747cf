/*
 * Renders the commentary sheet for the current screen and moves between the comment list and the
 * new-comment editor by writing screenState. In CommentList, choosing to comment (with or without
 * a reply author) switches to NewComment. In NewComment, the editor reads text, mention
 * suggestions and adding/pending state from the mentions and commentary view models, and routes
 * edits, dismissal and submission back to them. Any other screen value renders nothing.
 */
package commentary

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import app.feed.Mention
import fenralia.rememberFlow

internal class ContentScreenRenderer(
    private val presenter: CommentaryPresenter,
    private val screenState: MutableState<CommentaryPresenter.CommentaryScreen>,
) : @Composable (CommentaryPresenter.CommentaryScreen) -> Unit {
    @Composable
    override operator fun invoke(screen: CommentaryPresenter.CommentaryScreen) = renderScreen(screen)

    /**
     * Reading value here subscribes the composition to the collected state, so the editor
     * recomposes when the mentions flow emits.
     */
    private fun unwrapCommentList(state: State<List<Mention>>): List<Mention> = state.value

    @Composable
    private fun renderScreen(screen: CommentaryPresenter.CommentaryScreen) {
        when (screen) {
            CommentaryPresenter.CommentaryScreen.CommentList -> {
                // onReplySelected runs only for a non-null author; a null author still switches to
                // NewComment, just without a reply target being set.
                presenter.commentSheet { author ->
                    if (author != null) {
                        CommentaryPresenter.onReplySelected(presenter, author)
                    }
                    screenState.value = CommentaryPresenter.CommentaryScreen.NewComment
                }
            }
            CommentaryPresenter.CommentaryScreen.NewComment -> {
                // Collected state starts as an empty list until the mentions flow first emits.
                val mentions = rememberFlow(CommentaryPresenter.getMentionsViewModelOf(presenter).mentions)
                    .collectAsState(emptyList())
                // All values are read at composition time, so the editor sees them as of the
                // latest recomposition.
                presenter.newCommentSheet(
                    CommentaryPresenter.getMentionsViewModelOf(presenter).textFieldValue.value,
                    CommentaryPresenter.getMentionsViewModelOf(presenter).mentionsStringState.value,
                    unwrapCommentList(mentions),
                    CommentaryPresenter.getCommentaryViewModelOf(presenter).isAddingComment(),
                    CommentaryPresenter.getCommentaryViewModelOf(presenter).getPendingAction(),
                    { textFieldValue ->
                        CommentaryPresenter.getCommentaryViewModelOf(presenter).onReplyTextChanged(textFieldValue.text)
                        // The commentary model has just received only the plain text; the mentions
                        // model gets the full TextFieldValue, including selection.
                        CommentaryPresenter.getMentionsViewModelOf(presenter).onTextFieldValueChanged(textFieldValue)
                    },
                    {
                        // Dismissal shows the list first, then clears mention state and notifies
                        // the presenter.
                        screenState.value = CommentaryPresenter.CommentaryScreen.CommentList
                        CommentaryPresenter.getMentionsViewModelOf(presenter).clear()
                        CommentaryPresenter.onReplyDismissed(presenter)
                    },
                    {
                        // The editor is not closed here; mentions are cleared and the list shown
                        // only when submitComment invokes the trailing callback.
                        CommentaryPresenter.getCommentaryViewModelOf(presenter).submitComment(
                            CommentaryPresenter.getActivity(presenter),
                            CommentaryPresenter.getMentionsViewModelOf(presenter).mentionsStringState.value,
                            false,
                        ) {
                            CommentaryPresenter.getMentionsViewModelOf(presenter).clear()
                            screenState.value = CommentaryPresenter.CommentaryScreen.CommentList
                        }
                    },
                )
            }
            else -> {}
        }
    }
}

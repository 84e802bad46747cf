/*
 * Sets the shared loading flag to false and then submits the current mention text as a comment
 * through the view model.
 */
package commentary

import androidx.compose.ui.focus.FocusManager
import app.feed.MentionEditor
import java.util.concurrent.atomic.AtomicReference

internal class LoadNextPageAction(
    private val loading: AtomicReference<Boolean?>,
    private val presenter: CommentaryPresenter,
    private val focusManager: FocusManager,
) : Function0<Unit> {
    override fun invoke() {
        loading.set(false)
        // Clearing focus and emptying the mention input happen only when the view model calls this
        // callback, not right after submitComment returns.
        presenter.commentaryViewModel.submitComment(
            presenter.activity,
            presenter.mentionsViewModel.mentionsStringState.value,
            true,
            {
                focusManager.clearFocus()
                presenter.mentionsViewModel.clear()
            }
        )
    }
}

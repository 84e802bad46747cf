/*
 * Reads the editor state once each time this suspending effect runs and finishes the presenter's
 * activity only if that state is marked done.
 */
package app.customfeed

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class FinishIfDone(
    private val presenter: CustomFeedPresenter,
    private val state: State<FeedEditorState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (state.value.isDone) {
            presenter.activity.finish()
        }
    }
}

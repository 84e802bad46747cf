/*
 * Shows the presenter's lose-changes-on-exit dialog as animated content, passing it the view
 * model's editing state and two handlers that share one MutableState flag.
 */
package app.customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ContentVisibility(
    private val presenter: CustomFeedPresenter,
    private val flag: MutableState<Boolean>,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(receiver: AnimatedVisibilityScope) {
        val isEditing = presenter.viewModel.isEditing
        // The cancel handler is remembered, so recompositions reuse one instance, while the finish
        // handler is rebuilt each time.
        presenter.ShowLoseChangesOnExitDialog(
            isEditing,
            remember { ResetFlag(flag) },
            DismissAndFinish(presenter, flag),
        )
    }
}

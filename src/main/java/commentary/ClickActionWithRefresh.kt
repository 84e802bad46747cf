/*
 * Clears focus through the focus manager first, then runs the wrapped action.
 */
package commentary

import androidx.compose.ui.focus.FocusManager

internal class ClickActionWithRefresh(
    private val state: FocusManager,
    private val action: () -> Unit
): () -> Unit {
    override fun invoke() {
        state.clearFocus()
        action()
    }
}

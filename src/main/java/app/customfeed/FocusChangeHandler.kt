/*
 * Moves into title editing when focus arrives and commits the title when focus leaves.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState

internal class FocusChangeHandler(
    private val state: FeedEditorState,
    private val onSectionSelected: (SelectedSection) -> Unit,
    private val title: String,
    private val onSaveTitle: () -> Unit,
    private val focusManager: FocusManager
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        // Gaining focus switches to title editing
        if (focusState.hasFocus) {
            // Guards against re-selecting EditTitle on repeated focus events.
            if (state.selectedSection != SelectedSection.EditTitle) {
                onSectionSelected(SelectedSection.EditTitle)
            }
        }
        // Losing focus with a non-empty title saves it and leaves editing
        if (title.isNotEmpty() && !focusState.hasFocus) {
            // With an empty title nothing happens on loss; title is the value captured when this
            // handler was built.
            onSaveTitle()
            focusManager.clearFocus()
            onSectionSelected(SelectedSection.Default)
        }
    }
}

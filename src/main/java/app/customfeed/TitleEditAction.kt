/*
 * Toggles title editing: saves and leaves edit mode when editing, otherwise enters it and focuses
 * the requester.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester

internal class TitleEditAction(
    private val isEditingTitle: Boolean,
    private val onSaveTitle: () -> Unit,
    private val focusManager: FocusManager,
    private val onSectionSelected: (SelectedSection) -> Unit,
    private val focusRequester: FocusRequester
) : () -> Unit {

    override fun invoke() {
        // The branch follows isEditingTitle as fixed at construction, not the live editor state.
        if (isEditingTitle) {
            onSaveTitle()
            focusManager.clearFocus()
            onSectionSelected(SelectedSection.Default)
        } else {
            onSectionSelected(SelectedSection.EditTitle)
            focusRequester.requestFocus()
        }
    }
}

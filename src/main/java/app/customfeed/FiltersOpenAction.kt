package app.customfeed

import androidx.compose.ui.focus.FocusManager

internal class FiltersOpenAction(
    private val focusManager: FocusManager,
    private val onSectionSelected: (SelectedSection) -> Unit,
) : () -> Unit {

    override fun invoke() {
        // Drop the current focus before switching to the filters section.
        focusManager.clearFocus()
        onSectionSelected(SelectedSection.Filters)
    }
}

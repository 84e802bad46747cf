/*
 * Click action that clears any current focus before switching the screen to the Sources section.
 */
package app.customfeed

import androidx.compose.ui.focus.FocusManager

internal class SourcesClickAction(
    private val focusManager: FocusManager,
    private val onSectionSelected: (SelectedSection) -> Unit
) : () -> Unit {

    override fun invoke() {
        focusManager.clearFocus()
        onSectionSelected(SelectedSection.Sources)
    }
}

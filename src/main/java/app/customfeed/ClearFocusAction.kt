/*
 * Keyboard action that commits the title, drops focus from the field and returns the screen to the
 * default section, in that order.
 */
package app.customfeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

internal class ClearFocusAction(
    private val onSaveTitle: () -> Unit,
    private val focusManager: FocusManager,
    private val onSectionSelected: (SelectedSection) -> Unit
) : (KeyboardActionScope) -> Unit {

    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        onSaveTitle()
        focusManager.clearFocus()
        onSectionSelected(SelectedSection.Default)
    }
}

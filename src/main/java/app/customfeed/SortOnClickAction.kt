package app.customfeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

/** Keyboard action: runs [onSaveTitle], clears focus and selects the default section. */
internal class SortOnClickAction(private val onSaveTitle: () -> Unit, private val focusManager: FocusManager, private val onSectionSelected: (SelectedSection) -> Unit) : (KeyboardActionScope) -> Unit {
    override fun invoke(keyboardActionScope: KeyboardActionScope) {
        onSaveTitle()
        focusManager.clearFocus()
        onSectionSelected(SelectedSection.Default)
    }
}

package app.customfeed

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusManager

/** Keyboard action: runs [onClick], clears focus and selects the default section. */
internal class SortOnClickAction(private val onClick: () -> Unit, private val focusState: FocusManager, private val onSelectedSort: (SelectedSection) -> Unit) : (KeyboardActionScope) -> Unit {
    override fun invoke(p0: KeyboardActionScope) {
        onClick()
        focusState.clearFocus()
        onSelectedSort(SelectedSection.Default)
    }
}

/*
 * Menu action that first writes false to dropDownExpanded and then true to flagConfirmShown,
 * swapping one shared state for the other.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState

internal class DismissAndEnableAction(
    private val dropDownExpanded: MutableState<Boolean>,
    private val flagConfirmShown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        setFlagConfirmShown(flagConfirmShown, true)
    }
}

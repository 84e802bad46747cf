/*
 * Menu action that first writes false to dropDownExpanded and then true to blockUserConfirmShown,
 * swapping one shared state for the other.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState

internal class DismissAndShowAction(
    private val dropDownExpanded: MutableState<Boolean>,
    private val blockUserConfirmShown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        setBlockUserConfirmShown(blockUserConfirmShown, true)
    }
}

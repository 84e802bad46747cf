/*
 * Menu action that first writes false to dropDownExpanded and then true to hideConfirmShown,
 * swapping one shared state for the other.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState

internal class DismissAndHideAction(
    private val dropDownExpanded: MutableState<Boolean>,
    private val hideConfirmShown: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        setHideConfirmShown(hideConfirmShown, true)
    }
}

/*
 * Menu action that first writes false to dropDownExpanded and then true to hideConfirmShown,
 * swapping one shared state for the other.
 */
package flipboard.gui.section.item

import k0.p1_2

internal class DismissAndHideAction(
    private val dropDownExpanded: p1_2<Boolean>,
    private val hideConfirmShown: p1_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        setHideConfirmShown(hideConfirmShown, true)
    }
}

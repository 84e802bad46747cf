/*
 * Menu action that first writes false to dropDownExpanded and then true to flagConfirmShown,
 * swapping one shared state for the other.
 */
package flipboard.gui.section.item

import k0.p1_2

internal class DismissAndEnableAction(
    private val dropDownExpanded: p1_2<Boolean>,
    private val flagConfirmShown: p1_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        setFlagConfirmShown(flagConfirmShown, true)
    }
}

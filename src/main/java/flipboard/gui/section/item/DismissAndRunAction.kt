/*
 * Writes false to dropDownExpanded before running the wrapped action, so the dropdown state is
 * already collapsed when it runs.
 */
package flipboard.gui.section.item

import k0.p1_2

internal class DismissAndRunAction(
    private val action: () -> Unit,
    private val dropDownExpanded: p1_2<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        action.invoke()
    }
}

/*
 * Writes false to dropDownExpanded before running the wrapped action, so the dropdown state is
 * already collapsed when it runs.
 */
package flipboard.gui.section.item

import androidx.compose.runtime.MutableState

internal class DismissAndRunAction(
    private val action: () -> Unit,
    private val dropDownExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setDropDownExpanded(dropDownExpanded, false)
        action.invoke()
    }
}

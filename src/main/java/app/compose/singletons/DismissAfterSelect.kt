/*
 * A menu-item action that reports its fixed sort type to onSelect, then sets expanded to false so
 * the menu closes.
 */
package app.compose.singletons

import androidx.compose.runtime.MutableState

internal class DismissAfterSelect(
    private val onSelect: (MagazinePickerViewModel.MagazineSortType) -> Unit,
    private val sortType: MagazinePickerViewModel.MagazineSortType,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSelect(sortType)
        expanded.value = false
    }
}

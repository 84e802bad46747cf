package app.compose.singletons

import androidx.compose.runtime.MutableState

internal class DismissAfterSelect(
    private val onSelect: (MagazineSorting.MagazineSortType) -> Unit,
    private val sortType: MagazineSorting.MagazineSortType,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        onSelect(sortType)
        setSortMenuExpanded(expanded, false)
    }
}

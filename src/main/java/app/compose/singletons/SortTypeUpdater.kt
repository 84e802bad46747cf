/*
 * Forwards a chosen MagazineSortType unchanged to MagazinePickerViewModel.setSortType;
 * the wrapper does no validation and keeps no state, so every sort value reaches the view model.
 */
package app.compose.singletons

import app.compose.singletons.MagazinePickerViewModel

internal class SortTypeUpdater(private val viewModel: MagazinePickerViewModel) : Function1<MagazinePickerViewModel.MagazineSortType, Unit> {
    fun forwardSortType(sortType: MagazinePickerViewModel.MagazineSortType) {
        viewModel.setSortType(sortType)
    }

    override fun invoke(sortType: MagazinePickerViewModel.MagazineSortType) = forwardSortType(sortType)
}

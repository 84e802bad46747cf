/*
 * Forwards a filtered source and its new selection state to the view model's setFilterSelected.
 */
package app.customfeed

internal class SetFilterSelected(private val viewModel: CustomFeedViewModel) : (FilteredFeedSource, Boolean) -> Unit {
    override fun invoke(filter: FilteredFeedSource, isSelected: Boolean) {
        viewModel.setFilterSelected(filter, isSelected)
    }
}

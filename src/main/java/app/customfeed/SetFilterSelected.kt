package app.customfeed

internal class SetFilterSelected(private val viewModel: CustomFeedViewModel) : (FilterSource, Boolean) -> Unit {
    override fun invoke(filter: FilterSource, isSelected: Boolean) {
        viewModel.setFilterSelected(filter, isSelected)
    }
}
